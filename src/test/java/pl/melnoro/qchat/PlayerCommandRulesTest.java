package pl.melnoro.qchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

import pl.melnoro.qchat.util.TimeUtil;

class PlayerCommandRulesTest extends QChatTestBase {

    /**
     * Expected unknown-player text, colour-stripped the same way message() strips it.
     */
    private String unknown() {
        return message("general.unknown-player");
    }

    /**
     * Fills {usage} into the invalid-arguments message, so each check also pins the exact usage
     * string that a command prints.
     */
    private String usage(String usage) {
        return message("general.invalid-args", "{usage}", usage);
    }

    /**
     * One results line as the poll prints it. Votes and percent are turned into strings because
     * placeholders are strings; for example, result("C", 1, 100) gives the line for C with 1 vote
     * and 100 percent.
     */
    private String result(String option, int votes, int percent) {
        return message("poll.results-item", "{option}", option, "{votes}", "" + votes, "{percent}", "" + percent);
    }

    @Test
    void pollTakesOneVoteInRangePerPlayerAndOnePollAtATime() {
        StandInPlayer alex = join("Alex"), steve = join("Steve");
        // With no poll running, both vote and end answer no-poll rather than a usage or option
        // error.
        assertTrue(say(alex, "/poll vote 1").contains(message("poll.no-poll")));
        assertTrue(say(alex, "/poll end").contains(message("poll.no-poll")));
        // A create line needs a question and at least two options split by ';'. "Lonely?;Only" has
        // one option, so the usage line comes back.
        assertTrue(say(alex, "/poll create Lonely?;Only").contains(usage("/poll create <question>;<option>;<option>...")));
        say(alex, "/poll create Q?;A;B;C");
        // Only one poll runs at a time: Steve's create is refused while Alex's poll is open.
        assertTrue(say(steve, "/poll create Other?;X;Y").contains(message("poll.active-error")));
        // Options are numbered from 1 to the option count. With three options, 0 and 4 fall
        // outside and x is not a number; all three give invalid-option.
        for (String bad : List.of("0", "4", "x")) {
            assertTrue(say(alex, "/poll vote " + bad).contains(message("poll.invalid-option")), bad);
        }
        // A missing number gives the usage line, not invalid-option.
        assertTrue(say(alex, "/poll vote").contains(usage("/poll vote <number>")));
        say(alex, "/poll vote 3");
        // Alex already voted for option 3, so this second vote is refused rather than moved; the
        // results below still show C with his vote.
        assertTrue(say(alex, "/poll vote 1").contains(message("poll.already-voted")));
        List<String> results = say(alex, "/poll end");
        // One vote in total: C has 1 of 1, which is 100 percent, and A has 0 of 1, which is 0
        // percent.
        assertTrue(results.containsAll(List.of(result("A", 0, 0), result("C", 1, 100))));
        say(alex, "/poll create Nobody votes?;A;B");
        // A poll that ends with no votes still lists its options, each at 0 votes and 0 percent.
        assertTrue(say(alex, "/poll end").contains(result("B", 0, 0)));
    }

    @Test
    void ignoreBlocksBothWaysTogglesAndClears() {
        StandInPlayer alex = join("Alex"), steve = join("Steve");
        say(alex, "/ignore Steve");
        // Ignoring Steve also stops Alex's own messages to Steve, and Alex is told so with
        // private.ignoring.
        assertTrue(say(alex, "/msg Steve hi").contains(message("private.ignoring")));
        assertFalse(saw(steve, "hi"));
        // A second /ignore on the same player removes the ignore instead of adding it again.
        assertTrue(say(alex, "/ignore Steve").contains(message("private.ignore-removed", "{player}", "Steve")));
        say(alex, "/msg Steve hi");
        assertTrue(saw(steve, "hi"));
        // an emptied list still counts as one to clear
        assertTrue(say(alex, "/ignore clear").contains(message("private.ignores-cleared")));
        assertTrue(say(alex, "/ignore clear").contains(message("private.not-ignoring")));
        // The lower-case "alex" still matches Alex himself, so the self-target check ignores case.
        assertTrue(say(alex, "/ignore alex").contains(message("general.self-target")));
        assertTrue(say(alex, "/ignore Nobody").contains(unknown()));
        assertTrue(say(alex, "/ignore").contains(usage("/ignore <player>|clear")));
    }

    @Test
    void privateMessagesNeedArgumentsAndAnOnlinePartner() {
        StandInPlayer alex = join("Alex");
        join("Steve");
        // Before any private message, Alex has no one to reply to.
        assertTrue(say(alex, "/reply hello").contains(message("private.no-reply-target")));
        assertTrue(say(alex, "/reply").contains(usage("/reply <message>")));
        assertTrue(say(alex, "/msg Steve").contains(usage("/msg <player> <message>")));
        assertTrue(say(alex, "/msg Nobody hi").contains(unknown()));
        assertTrue(say(alex, "/msg Alex hi").contains(message("general.self-target")));
        // This makes Steve Alex's reply target, so the /reply below reaches the online check after
        // Steve has left.
        say(alex, "/msg Steve hi");
        server.quit("Steve");
        // Once Steve is offline, /msg treats him as unknown.
        assertTrue(say(alex, "/msg Steve hi").contains(unknown()));
        assertTrue(say(alex, "/reply still there?").contains(unknown()));

        assertTrue(say(alex, "/automsg").contains(usage("/automsg <player>|off")));
        assertTrue(say(alex, "/automsg Nobody").contains(unknown()));
        assertTrue(say(alex, "/automsg Alex").contains(message("general.self-target")));
        join("Bob");
        // The auto-message target stays set after Bob quits, so the next plain chat line is still
        // tried as a private message to him.
        say(alex, "/automsg Bob");
        server.quit("Bob");
        List<String> lines = say(alex, "anyone?");
        // The failed private message gives unknown-player, and the line still appears as public
        // chat in Alex's own window.
        assertTrue(lines.contains(unknown()) && saw(alex, "Alex: anyone?"));
    }

    @Test
    void localChannelReachesTheRangeInTheSameWorldOnly() {
        // The range is taken from config, so setting it before anyone chats makes local chat use
        // 10 blocks.
        plugin.getConfigManager().getConfig().set("channels.local-range", 10.0);
        StandInPlayer alex = join("Alex"), nether = join("Nether"), edge = join("Edge"), beyond = join("Beyond");
        // Edge and Beyond differ by only 0.1 blocks along x, and the checks below show that the
        // 10-block cut-off falls between them.
        edge.moveTo(new Location(alex.getWorld(), 10.5, 64, 0.5));
        beyond.moveTo(new Location(alex.getWorld(), 10.6, 64, 0.5));
        // Nether stands in another world and must not hear local chat whatever its coordinates;
        // Location.distance throws for two different worlds.
        nether.moveTo(new Location(server.getOrCreateWorld("nether"), 0.5, 64, 0.5));
        say(alex, "/channel local");
        say(alex, "hello");
        assertTrue(saw(edge, "Alex: hello"));
        assertFalse(saw(beyond, "hello") || saw(nether, "hello"));
        // An unknown channel name gives the channel usage line.
        assertTrue(say(alex, "/channel party").contains(message("groups.usage-channel")));
        StandInPlayer admin = join("Admin", "qchat.admin");
        // A range that is not a number is rejected even for an admin, while a player without
        // qchat.admin is refused even with a valid range.
        assertTrue(say(admin, "/qc local far").contains(message("general.invalid-number")));
        assertTrue(say(alex, "/qc local 5").contains(message("general.no-permission")));
    }

    @Test
    void subcommandNamesComeFromCommandsYml() {
        // Renames the list subcommand of /qc to kanaly. The checks below show the new name
        // replaces the default rather than being added as an alias.
        plugin.getConfigManager().getCommandsConfig().set("qc.list", "kanaly");
        StandInPlayer alex = join("Alex");
        // Upper-case KANALY still matches, so configured names are compared ignoring case.
        assertTrue(say(alex, "/qc KANALY").contains(message("channels.list")));
        assertFalse(say(alex, "/qc list").contains(message("channels.list")));
        // Tab completion offers the configured name, not the default.
        assertEquals(List.of("kanaly"), server.tabComplete(alex, "/qc ka"));
        // Once the entry is removed, getSubcommandName falls back to the default name passed to
        // it.
        plugin.getConfigManager().getCommandsConfig().set("qc.list", null);
        assertEquals("list", plugin.getConfigManager().getSubcommandName("qc", "list"));
        assertTrue(say(alex, "/qc list").contains(message("channels.list")));
    }

    @Test
    void timeFormatsGoFromJustNowToDaysAndZeroIsNever() {
        // Each sample sits one second past a whole unit, so the expected texts show the leftover
        // seconds are dropped: 5 min 1 s prints "5 min ago" and 1 day 1 s prints "1 day ago".
        long now = System.currentTimeMillis(), min = 60_000, hour = 60 * min, day = 24 * hour;
        List<Long> times = List.of(0L, now - 30_000, now + hour, now - 5 * min - 1000, now - 3 * hour - 1000,
                now - day - 1000, now - 2 * day - 1000);
        // A time one hour in the future also reads as "just now", and 0 is shown as "never".
        assertEquals(List.of("never", "just now", "just now", "5 min ago", "3 h ago", "1 day ago", "2 days ago"),
                times.stream().map(TimeUtil::formatRelative).toList());
        // The Polish forms use the same cut-offs, and the day word changes form between 1 and 2.
        assertEquals(List.of("nigdy", "przed chwilą", "przed chwilą", "5 min temu", "3 godz. temu", "1 dzień temu", "2 dni temu"),
                times.stream().map(TimeUtil::formatRelativePL).toList());
        // formatSince shows "-" for 0, and otherwise shows the local date as dd.MM.yyyy.
        assertEquals("-", TimeUtil.formatSince(0));
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), TimeUtil.formatSince(now));
    }

    @Test
    void staffChatHelpOpAndReportMistakes() {
        StandInPlayer alex = join("Alex"), mod = join("Mod", "qchat.staffchat");
        // /sc without qchat.staffchat gives no-permission; with that permission, an empty /sc
        // gives the usage line.
        assertTrue(say(alex, "/sc hi").contains(message("general.no-permission")));
        assertTrue(say(mod, "/sc").contains(usage("/sc <message>")));
        assertTrue(say(alex, "/helpop").contains(usage("/helpop <message>")));
        // A report needs a reason after the name; "/report Mod" has none and gets report.usage.
        assertTrue(say(alex, "/report Mod").contains(message("report.usage")));
        assertTrue(say(alex, "/report Nobody rude").contains(unknown()));
        assertTrue(say(alex, "/report Alex rude").contains(message("general.self-target")));
        // None of the refused reports above were stored.
        assertTrue(plugin.getDatabaseManager().getOpenReports().isEmpty());
        // Gone joins and then leaves, so this report is against a player who is known but offline,
        // and it is accepted.
        join("Gone");
        server.quit("Gone");
        assertTrue(say(alex, "/report Gone griefed").contains(message("report.sent", "{target}", "Gone")));
    }

    @Test
    void tagsNeedTheirPermissionAndChatMeMistakes() {
        StandInPlayer alex = join("Alex"), steve = join("Steve");
        // An undefined tag name gives tags.not-found; a defined tag without its qchat.tag
        // permission gives no-permission.
        assertTrue(say(alex, "/tags pirate").contains(message("tags.not-found", "{tag}", "pirate")));
        assertTrue(say(alex, "/tags builder").contains(message("general.no-permission")));
        say(alex, "/tags");
        // Slot 0 of the tags GUI holds the builder tag. Clicking it without permission is refused
        // and stores no active tag.
        alex.click(0, ClickType.LEFT);
        assertTrue(saw(alex, message("general.no-permission")));
        assertNull(plugin.getDatabaseManager().getActiveTag(alex.getUniqueId()));
        alex.closeInventory();
        alex.addPermission("qchat.tag.builder");
        say(alex, "/tags builder");
        // The permission is removed after the tag is set, and the next chat line shows no
        // [Builder] prefix, so the tag permission is checked again when chatting.
        alex.removePermission("qchat.tag.builder");
        say(alex, "hidden");
        assertTrue(saw(steve, "Alex: hidden") && !saw(steve, "[Builder]"));

        // An unknown /chat subcommand gives the clear usage line.
        assertTrue(say(alex, "/chat wipe").contains(message("chat.clear-usage")));
        assertTrue(say(alex, "/me").contains(message("chat.me-usage")));
        // While chat is locked, /me is refused as well.
        plugin.setChatLocked(true);
        assertTrue(say(alex, "/me dances").contains(message("chat.locked")));
    }

    @Test
    void customColourInputChecksPermissionFormatAndCancel() {
        StandInPlayer alex = join("Alex");
        // Each pair holds the text typed at the custom-colour prompt and the message key expected.
        // "cancel" ends the prompt, a colour name is not an accepted format, and one or two hex
        // codes need the hex or gradient permission that Alex lacks.
        String[][] cases = {{"cancel", "general.canceled"}, {"red", "general.invalid-format"},
                {"#FF0000", "general.no-permission"}, {"#FF0000 #00FF00", "general.no-permission"}};
        for (String[] c : cases) {
            // Slot 15 of the colour GUI opens the custom-colour prompt, so each case starts from a
            // fresh prompt.
            say(alex, "/color");
            alex.click(15, ClickType.LEFT);
            assertTrue(say(alex, c[0]).contains(message(c[1])), c[0]);
        }
        // None of the cases stored a colour.
        assertNull(plugin.getDatabaseManager().getChatColor(alex.getUniqueId()));
        // After the last, refused input the prompt no longer catches text, and a plain line goes
        // to chat as usual.
        say(alex, "after");
        assertTrue(saw(alex, "Alex: after"));
    }

    @Test
    void nickNeedsPermissionLengthAndColourRight() {
        StandInPlayer alex = join("Alex");
        // /nick needs qchat.nick, even for a plain name.
        assertTrue(say(alex, "/nick Bobby").contains(message("general.no-permission")));
        alex.addPermission("qchat.nick");
        assertTrue(say(alex, "/nick").contains(message("nick.usage")));
        // "<red>Bo" fails on length rather than on colour, so the length is measured on the name
        // without its tags: Bo has two letters and is too short, while the 20-letter name below is
        // too long.
        assertTrue(say(alex, "/nick <red>Bo").contains(message("nick.length-error")));
        assertTrue(say(alex, "/nick ThisNameIsFarTooLong").contains(message("nick.length-error")));
        // Both &-codes and <tag> colours count as colour and need a colour permission, which Alex
        // lacks.
        assertTrue(say(alex, "/nick &aBobby").contains(message("nick.no-color-perm")));
        assertTrue(say(alex, "/nick <red>Bobby").contains(message("nick.no-color-perm")));
        // None of the refused nicks were stored.
        assertNull(plugin.getDatabaseManager().getNickname(alex.getUniqueId()));
        assertTrue(say(alex, "/realname").contains(message("nick.realname-usage")));
    }
}
