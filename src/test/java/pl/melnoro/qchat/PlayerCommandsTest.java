/*
 * Walks qChat's player commands through their successful paths: private messages and spying,
 * auto-messaging, /me and chat clearing, channels, the colour, tag, mention and report GUIs,
 * nicks, polls, staff chat, stats, help and tab completion. Each test joins players with chosen
 * permissions, types lines with say, and reads other players' windows with received or saw. Since
 * say clears only the speaker, a listener's window keeps collecting lines, so several tests clear
 * it before a check so that only later lines count. GUI steps click fixed slot numbers, so the
 * tests depend on each GUI's layout.
 */
package pl.melnoro.qchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

import pl.melnoro.qchat.gui.ColorGUI;
import pl.melnoro.qchat.gui.MentionsGUI;
import pl.melnoro.qchat.gui.ReportsGUI;
import pl.melnoro.qchat.gui.TagsGUI;

class PlayerCommandsTest extends QChatTestBase {

    /**
     * Builds one private-message line. The sender's copy (format-sender) names the other party
     * through {target}, and the receiver's copy (format-receiver) through {sender}; for example,
     * pm("sender", "Steve", "psst") fills {target} with Steve.
     */
    private String pm(String key, String who, String text) {
        return message("private.format-" + key, "{" + (key.equals("sender") ? "target" : "sender") + "}", who, "{message}", text);
    }

    @Test
    void msgReplyIgnoreAndSpy() {
        StandInPlayer alex = join("Alex"), steve = join("Steve"), admin = join("Admin", "qchat.admin", "qchat.spy");
        // Admin holds qchat.admin and qchat.spy. After /qca spy, Admin gets a spy-format copy of
        // other players' private messages.
        assertTrue(say(admin, "/qca spy").contains(message("admin.spy-enabled")));
        assertTrue(say(alex, "/msg Steve psst").contains(pm("sender", "Steve", "psst")));
        assertTrue(received(steve).contains(pm("receiver", "Alex", "psst")));
        assertTrue(received(admin).contains(message("private.spy-format", "{sender}", "Alex", "{target}", "Steve", "{message}", "psst")));
        // Steve never named Alex; receiving Alex's message made Alex his reply target.
        say(steve, "/reply hey");
        assertTrue(received(alex).contains(pm("receiver", "Steve", "hey")));

        assertTrue(say(alex, "/ignore Steve").contains(message("private.ignore-added", "{player}", "Steve")));
        // The sender, not the ignorer, is told with private.ignored-by, and Alex sees nothing.
        assertTrue(say(steve, "/msg Alex again").contains(message("private.ignored-by")));
        assertFalse(saw(alex, "again"));
        // Clearing the ignore list lets Steve's messages through again.
        assertTrue(say(alex, "/ignore clear").contains(message("private.ignores-cleared")));
        say(steve, "/msg Alex again");
        assertTrue(received(alex).contains(pm("receiver", "Steve", "again")));
    }

    @Test
    void automsgTurnsChatIntoPrivateMessages() {
        StandInPlayer alex = join("Alex"), steve = join("Steve"), bob = join("Bob");
        assertTrue(say(alex, "/automsg Steve").contains(message("automsg.on", "{player}", "Steve")));
        // Clears Bob's window so the check below counts only lines sent after the toggle.
        bob.clearReceived();
        say(alex, "secret plan");
        // With auto-message on, Alex's plain chat goes only to Steve, in the private-message
        // format.
        assertTrue(received(steve).contains(pm("receiver", "Alex", "secret plan")));
        assertFalse(saw(bob, "secret plan"));
        assertTrue(say(alex, "/automsg off").contains(message("automsg.off")));
        // After /automsg off, the same kind of line is public chat again.
        say(alex, "open plan");
        assertTrue(saw(bob, "Alex: open plan"));
    }

    @Test
    void meBroadcastsAndChatClearBlanksOwnWindow() {
        StandInPlayer alex = join("Alex"), steve = join("Steve");
        say(alex, "/me waves");
        // /me reaches other players in chat.me-format.
        assertTrue(received(steve).contains(message("chat.me-format", "{player}", "Alex", "{message}", "waves")));
        steve.clearReceived();
        List<String> lines = say(alex, "/chat clear");
        // /chat clear sends Alex more than 100 lines, the first 100 of them empty, and ends with
        // the success message. Steve gets nothing, so only the caller's window is blanked.
        assertTrue(lines.size() > 100 && lines.subList(0, 100).stream().allMatch(String::isEmpty));
        assertEquals(message("chat.clear-success"), lines.get(lines.size() - 1));
        assertTrue(received(steve).isEmpty());
    }

    @Test
    void channelsStaffAndLocalWithRange() {
        StandInPlayer alex = join("Alex"), staff = join("Mod", "qchat.staffchat", "qchat.admin"), far = join("Far");
        // Channel names are taken in any case: STAFF here, and local in lower case below.
        assertTrue(say(alex, "/channel STAFF").contains(message("groups.channel-changed", "{channel}", "STAFF")));
        say(alex, "staff only");
        // Staff chat reaches Mod, who holds qchat.staffchat, and not Far.
        assertTrue(saw(staff, "Alex: staff only"));
        assertFalse(saw(far, "staff only"));

        // The range is parsed as a number and echoed back as 10.0.
        assertTrue(say(staff, "/qc local 10").contains(message("admin.local-range-set", "{range}", "10.0")));
        far.moveTo(new Location(far.getWorld(), 20.5, 64, 0.5));
        // /kanal switches channels just as /channel does.
        say(alex, "/kanal local");
        say(alex, "near only");
        // Local lines carry a [Local] tag before the sender's name.
        assertTrue(saw(staff, "[Local]") && saw(staff, "Alex: near only"));
        assertFalse(saw(far, "near only"));
        say(alex, "/channel GLOBAL");
        say(alex, "everyone");
        assertTrue(saw(far, "Alex: everyone"));
    }

    @Test
    void colorGuiPicksResetsAndTakesHexOrGradient() {
        StandInPlayer alex = join("Alex", "qchat.color.hex", "qchat.color.gradient");
        say(alex, "/color");
        assertTrue(alex.getOpenTopInventory().getHolder() instanceof ColorGUI);
        // Slot 4 of the colour GUI picks red, which is stored as the tag <red>.
        alex.click(4, ClickType.LEFT);
        assertTrue(saw(alex, message("general.color-set")));
        assertEquals("<red>", plugin.getDatabaseManager().getChatColor(alex.getUniqueId()));
        say(alex, "in red");
        assertTrue(alex.getReceived().stream().anyMatch(line -> line.contains("\u00A7cin red")));

        say(alex, "/color");
        // Slot 17 resets the colour and removes the stored value.
        alex.click(17, ClickType.LEFT);
        assertTrue(saw(alex, message("general.color-reset")));
        assertNull(plugin.getDatabaseManager().getChatColor(alex.getUniqueId()));

        say(alex, "/color");
        // Slot 15 closes the GUI and asks for codes in chat; the next line Alex types is taken as
        // the colour.
        alex.click(15, ClickType.LEFT);
        assertNull(alex.getOpenTopInventory());
        assertTrue(saw(alex, message("general.enter-color-codes")));
        // One hex code is stored as <color:#FF8800>; two codes become a gradient between them.
        assertTrue(say(alex, "#FF8800").contains(message("general.color-set")));
        assertEquals("<color:#FF8800>", plugin.getDatabaseManager().getChatColor(alex.getUniqueId()));

        say(alex, "/color");
        alex.click(15, ClickType.LEFT);
        say(alex, "#FF0000 #0000FF");
        assertEquals("<gradient:#FF0000:#0000FF>", plugin.getDatabaseManager().getChatColor(alex.getUniqueId()));
    }

    @Test
    void nickShowsInChatAndRealnameFindsIt() {
        StandInPlayer alex = join("Alex", "qchat.nick"), steve = join("Steve");
        // The nick replaces the player's name in chat lines.
        assertTrue(say(alex, "/nick Captain").contains(message("nick.set", "{nick}", "Captain")));
        say(alex, "ahoy");
        assertTrue(saw(steve, "Captain: ahoy"));
        // A partial, lower-case query finds the owner: capt matches Captain.
        assertTrue(say(steve, "/realname capt").contains(message("nick.realname", "{nick}", "Captain", "{player}", "Alex")));
        assertTrue(say(alex, "/nick off").contains(message("nick.reset")));
        say(alex, "back");
        assertTrue(saw(steve, "Alex: back"));
        // After /nick off, the old nick no longer resolves.
        assertTrue(say(steve, "/realname capt").contains(message("nick.not-found")));
    }

    @Test
    void tagsGuiAndCommandSetAndClearTheChatTag() {
        StandInPlayer alex = join("Alex", "qchat.tag.builder", "qchat.tag.veteran"), steve = join("Steve");
        say(alex, "/tags");
        assertTrue(alex.getOpenTopInventory().getHolder() instanceof TagsGUI);
        // Slot 0 is the builder tag, whose [Builder] prefix then shows before the name.
        alex.click(0, ClickType.LEFT);
        assertTrue(saw(alex, message("general.tag-selected", "{tag}", "builder")));
        say(alex, "built");
        assertTrue(saw(steve, "[Builder] Alex: built"));

        say(alex, "/tags");
        // Slot 13 clears the active tag.
        alex.click(13, ClickType.LEFT);
        assertTrue(saw(alex, message("general.tag-cleared")));
        // Steve's window still holds the [Builder] line, so it is cleared before the plain line is
        // checked.
        steve.clearReceived();
        say(alex, "plain");
        assertTrue(saw(steve, "Alex: plain") && !saw(steve, "[Builder]"));

        // The command accepts the tag name in any case and stores it in lower case, while chat
        // shows it as [Veteran].
        assertTrue(say(alex, "/tags Veteran").contains(message("tags.set", "{tag}", "veteran")));
        assertEquals("veteran", plugin.getDatabaseManager().getActiveTag(alex.getUniqueId()));
        say(alex, "old");
        assertTrue(saw(steve, "[Veteran] Alex: old"));
        assertTrue(say(alex, "/tags reset").contains(message("tags.reset")));
        steve.clearReceived();
        say(alex, "new");
        assertTrue(saw(steve, "Alex: new") && !saw(steve, "[Veteran]"));
    }

    @Test
    void pollCreateVoteEndShowsPercentages() {
        StandInPlayer alex = join("Alex"), steve = join("Steve"), bob = join("Bob");
        say(alex, "/poll create Best colour?;Red;Blue");
        // The poll is broadcast to every player: a header naming the creator, then the question,
        // then numbered options such as [2] Blue.
        assertTrue(saw(bob, message("poll.broadcast-header", "{creator}", "Alex")) && saw(bob, "Best colour?") && saw(bob, "[2] Blue"));
        assertTrue(say(alex, "/poll vote 1").contains(message("poll.vote-success")));
        say(steve, "/poll vote 1");
        say(bob, "/poll vote 2");
        say(alex, "/poll end");
        // Percentages are cut, not rounded: Red has 2 of 3 votes, which is 66.67 and shown as 66,
        // and Blue has 1 of 3, shown as 33.
        assertTrue(received(bob).contains(message("poll.results-item", "{option}", "Red", "{votes}", "2", "{percent}", "66")));
        assertTrue(received(bob).contains(message("poll.results-item", "{option}", "Blue", "{votes}", "1", "{percent}", "33")));
        // Bob's window was last cleared by his own vote, so it holds only the end broadcast, which
        // has no /poll vote line.
        assertFalse(saw(bob, "/poll vote"));
        // Ending the poll removes it, so any later vote gets no-poll.
        assertTrue(say(bob, "/poll vote 1").contains(message("poll.no-poll")));
    }

    @Test
    void reportReachesStaffAndShiftClickResolvesIt() {
        StandInPlayer alex = join("Alex"), steve = join("Steve"), admin = join("Admin", "qchat.admin");
        assertTrue(say(alex, "/report Steve spamming links").contains(message("report.sent", "{target}", "Steve")));
        // The report is broadcast to Admin, who holds qchat.admin, and not to the reported player.
        assertTrue(received(admin).contains(message("report.broadcast", "{player}", "Alex", "{target}", "Steve", "{reason}", "spamming links")));
        assertFalse(saw(steve, "spamming"));
        // This second report's reason happens to contain the text "ID: 1".
        say(steve, "/report Alex he lied, see ID: 1");

        say(admin, "/qca reports");
        assertTrue(admin.getOpenTopInventory().getHolder() instanceof ReportsGUI);
        String name = admin.getOpenTopInventory().getItem(0).getItemMeta().getDisplayName();
        // Both reports name Steve, one as target and one as reporter, so this only shows that slot
        // 0 holds a report.
        assertTrue(name.contains("Steve"));
        // Shift-clicking slot 1 resolves the second report and leaves report 1 first among the
        // open ones, so the GUI lists reports in the order they were sent.
        admin.click(1, ClickType.SHIFT_LEFT);
        assertEquals(1, plugin.getDatabaseManager().getOpenReports().get(0).id());
        // Resolving the last report keeps the GUI open, with slot 0 now empty.
        admin.click(0, ClickType.SHIFT_LEFT);
        assertTrue(plugin.getDatabaseManager().getOpenReports().isEmpty());
        assertNull(admin.getOpenTopInventory().getItem(0));
    }

    @Test
    void staffChatAndHelpOpReachOnlyStaff() {
        StandInPlayer mod = join("Mod", "qchat.staffchat"), alex = join("Alex");
        say(mod, "/sc meeting now");
        String sc = message("staffchat.format", "{player}", "Mod", "{message}", "meeting now");
        // The sender gets his own staff-chat line, Alex does not, and the console logs it too.
        assertTrue(received(mod).contains(sc));
        assertFalse(saw(alex, "meeting now"));
        assertTrue(server.getConsole().getReceived().stream().anyMatch(line -> line.contains("meeting now")));

        // Helpop confirms to the sender and reaches Mod, who holds only qchat.staffchat.
        assertTrue(say(alex, "/helpop stuck in a hole").contains(message("helpop.sent")));
        assertTrue(received(mod).contains(message("helpop.format", "{player}", "Alex", "{message}", "stuck in a hole")));
    }

    @Test
    void statsCountMessagesAndServerStatsShowsOnline() {
        StandInPlayer alex = join("Alex"), admin = join("Admin", "qchat.admin");
        say(alex, "one");
        say(alex, "two");
        // Alex's two chat lines give a count of 2.
        assertTrue(say(admin, "/stats Alex").contains(message("stats.messages-sent", "{count}", "2")));
        // Two players are online, Alex and Admin; Alex, who lacks Admin's permission, is refused.
        assertTrue(say(admin, "/serverstats").contains(message("stats.server-online", "{online}", "2")));
        assertTrue(say(alex, "/serverstats").contains(message("general.no-permission")));
    }

    @Test
    void helpListMentionsAndTabCompletion() {
        StandInPlayer alex = join("Alex"), andy = join("Andy"), steve = join("Steve");
        List<String> help = say(alex, "/qc help");
        assertTrue(help.contains(message("help.header")) && help.contains(message("help.player.entry-msg")));
        assertTrue(say(alex, "/qc list").contains(message("channels.list")));

        // The @Alex in Steve's line is recorded as a mention of Alex, and /mentions shows it in
        // slot 10 with Steve named.
        say(steve, "hi @Alex");
        say(alex, "/mentions");
        assertTrue(alex.getOpenTopInventory().getHolder() instanceof MentionsGUI);
        assertTrue(alex.getOpenTopInventory().getItem(10).getItemMeta().getDisplayName().contains("Steve"));

        // Completion matches the typed prefix: A gives Alex and Andy, in that order, and leaves
        // out Steve.
        assertEquals(List.of("Alex", "Andy"), server.tabComplete(steve, "/msg A"));
        // Channel names complete from a lower-case prefix and come back in upper case.
        assertEquals(List.of("STAFF"), server.tabComplete(steve, "/kanal s"));
        assertEquals(List.of("help"), server.tabComplete(steve, "/qc he"));
        // The channel subcommand of /qc completes channel names as well.
        assertEquals(List.of("LOCAL"), server.tabComplete(steve, "/qc channel L"));
    }
}
