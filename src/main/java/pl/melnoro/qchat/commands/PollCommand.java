package pl.melnoro.qchat.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;

/**
 * /poll create <question>;<option>;<option>..., /poll vote <n>, /poll end. The poll itself (one at
 * a time, one vote per player, results) is kept by the poll manager.
 */
public class PollCommand implements CommandExecutor {
    private final QChatPlugin plugin;

    public PollCommand(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, "general.player-only");
            return true;
        }

        if (args.length < 1) {
            sendUsage(player, label);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "create" -> handleCreate(player, label, args);
            case "vote" -> handleVote(player, label, args);
            case "end" -> plugin.getPollManager().endPoll(player);
            default -> sendUsage(player, label);
        }
        return true;
    }

    /**
     * Everything after "create" is one text split on ';': the first part is the question, the rest
     * are the options. Blank parts are dropped, and at least two options are needed.
     */
    private void handleCreate(Player player, String label, String[] args) {
        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        List<String> parts = new ArrayList<>();
        for (String part : text.split(";")) {
            if (!part.isBlank()) {
                parts.add(part.trim());
            }
        }
        if (parts.size() < 3) {
            plugin.getMessageManager().send(player, "general.invalid-args", "{usage}",
                    "/" + label + " create <question>;<option>;<option>...");
            return;
        }
        plugin.getPollManager().createPoll(player, parts.get(0), new ArrayList<>(parts.subList(1, parts.size())));
    }

    /**
     * Options are numbered from 1 for players, as on the broadcast buttons; the manager counts
     * from 0 and checks the range itself.
     */
    private void handleVote(Player player, String label, String[] args) {
        if (args.length < 2) {
            plugin.getMessageManager().send(player, "general.invalid-args", "{usage}", "/" + label + " vote <number>");
            return;
        }
        int option;
        try {
            option = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            plugin.getMessageManager().send(player, "poll.invalid-option");
            return;
        }
        plugin.getPollManager().vote(player, option - 1);
    }

    private void sendUsage(Player player, String label) {
        plugin.getMessageManager().send(player, "general.invalid-args", "{usage}",
                "/" + label + " create <question>;<option>;<option>... | vote <number> | end");
    }
}
