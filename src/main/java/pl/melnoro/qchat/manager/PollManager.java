/*
 * Runs one poll at a time, server-wide, kept in currentPoll. createPoll refuses while a poll
 * exists, then broadcasts the question and numbered clickable options. vote checks for a poll, a
 * repeat voter and the index range, then records one vote per player. endPoll broadcasts counts
 * and percentages and then clears the poll, so a new one can start.
 */
package pl.melnoro.qchat.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.libs.kyori.adventure.text.Component;
import pl.melnoro.qchat.libs.kyori.adventure.text.event.ClickEvent;
import pl.melnoro.qchat.libs.kyori.adventure.text.event.HoverEvent;
import pl.melnoro.qchat.libs.kyori.adventure.text.format.NamedTextColor;

public class PollManager {

    private final QChatPlugin plugin;
    private Poll currentPoll;

    public PollManager(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    public void createPoll(Player creator, String question, List<String> options) {
        if (currentPoll != null) {
            plugin.getMessageManager().send(creator, "poll.active-error");
            return;
        }
        this.currentPoll = new Poll(creator.getName(), question, options);
        // broadcastPoll reads currentPoll, so it must run after the assignment above.
        broadcastPoll();
    }

    public void vote(Player player, int optionIndex) {
        if (currentPoll == null) {
            plugin.getMessageManager().send(player, "poll.no-poll");
            return;
        }
        // The repeat-vote check comes before the range check, so a player who already voted gets
        // "already-voted" even for an invalid index.
        if (currentPoll.hasVoted(player.getUniqueId())) {
            plugin.getMessageManager().send(player, "poll.already-voted");
            return;
        }
        // optionIndex is zero-based: with 3 options only 0, 1 and 2 pass. The broadcast buttons
        // send 1-based numbers such as "/poll vote 1".
        if (optionIndex < 0 || optionIndex >= currentPoll.getOptions().size()) {
            plugin.getMessageManager().send(player, "poll.invalid-option");
            return;
        }

        currentPoll.addVote(player.getUniqueId(), optionIndex);
        plugin.getMessageManager().send(player, "poll.vote-success");
    }

    public void endPoll(Player ender) {
        if (currentPoll == null) {
            plugin.getMessageManager().send(ender, "poll.no-poll");
            return;
        }
        broadcastResults();
        // The poll is cleared only after broadcastResults, because the results read currentPoll.
        this.currentPoll = null;
    }

    private void broadcastPoll() {
        plugin.getMessageManager().sendAll("poll.broadcast-header", "{creator}", currentPoll.creator);
        plugin.getMessageManager().sendAll("poll.broadcast-question", "{question}", currentPoll.question);
        // Broadcasts an empty line as a spacer between the question and the options.
        plugin.getModernFormatter().broadcast("");
        
        for (int i = 0; i < currentPoll.options.size(); i++) {
            String opt = currentPoll.options.get(i);
            Component voteButton = plugin.getMessageManager().getComponent("poll.hover-vote", "{option}", opt);
            
            Component message = Component.text(" [" + (i + 1) + "] ")
                    .color(NamedTextColor.GOLD)
                    .append(Component.text(opt).color(NamedTextColor.WHITE))
                    .hoverEvent(HoverEvent.showText(voteButton))
                    .clickEvent(ClickEvent.runCommand("/poll vote " + (i + 1)));
                      
            plugin.getMessageManager().sendAll(message);
        }
        plugin.getMessageManager().sendAll("poll.broadcast-footer");
    }

    private void broadcastResults() {
        plugin.getMessageManager().sendAll("poll.results-header");
        plugin.getMessageManager().sendAll("poll.broadcast-question", "{question}", currentPoll.question);
        int total = currentPoll.totalVotes();
        for (int i = 0; i < currentPoll.options.size(); i++) {
            String opt = currentPoll.options.get(i);
            int votes = currentPoll.getVotes(i);
            // Integer division drops the remainder, so 1 vote of 3 shows 33 and the shown
            // percentages can add up to less than 100. With no votes every option shows 0, which
            // avoids dividing by zero.
            int percent = total == 0 ? 0 : (votes * 100) / total;
            plugin.getMessageManager().sendAll("poll.results-item", "{option}", opt, "{votes}", String.valueOf(votes), "{percent}", String.valueOf(percent));
        }
        plugin.getMessageManager().sendAll("poll.broadcast-footer");
    }

    private static class Poll {
        String creator;
        String question;
        List<String> options;
        /**
         * Every option index starts at zero votes, so every option appears in the results even
         * with no votes.
         */
        Map<Integer, Integer> votes = new HashMap<>();
        /**
         * Voters are kept in a list, so each hasVoted call scans it.
         */
        List<UUID> votedPlayers = new ArrayList<>();

        public Poll(String creator, String question, List<String> options) {
            this.creator = creator;
            this.question = question;
            // The caller's list is stored as given, not copied.
            this.options = options;
            for (int i = 0; i < options.size(); i++) {
                votes.put(i, 0);
            }
        }

        public boolean hasVoted(UUID uuid) {
            return votedPlayers.contains(uuid);
        }

        public void addVote(UUID uuid, int option) {
            votedPlayers.add(uuid);
            votes.put(option, votes.getOrDefault(option, 0) + 1);
        }

        public int getVotes(int option) {
            return votes.getOrDefault(option, 0);
        }

        public int totalVotes() {
            // Each accepted vote adds exactly one voter, so the voter count equals the sum of the
            // vote counts.
            return votedPlayers.size();
        }

        public List<String> getOptions() {
            return options;
        }
    }
}
