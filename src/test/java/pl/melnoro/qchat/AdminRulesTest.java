/*
 * Checks the edge rules of the admin commands and the live chat analyzer: how durations are read
 * for mutes, bans and locks, which arguments slowmode, filter and announcement commands accept,
 * and which flag sets the analyzer gives a run of lines from one sender. Refused commands are
 * checked by the exact message list sent back to the sender, and several tests also check that
 * nothing changed or reached other players.
 */
package pl.melnoro.qchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

import pl.melnoro.qchat.live.ChatFlag;
import pl.melnoro.qchat.live.LiveChatAnalyzer;

class AdminRulesTest extends QChatTestBase {

    @Test
    void punishmentExpiryZeroIsPermanentOtherwiseSeconds() {
        StandInPlayer admin = join("Admin", "qchat.admin");
        StandInPlayer steve = join("Steve");
        say(admin, "/qca mute Steve 0");
        assertEquals(List.of(message("chat.muted-perm")), say(steve, "hi"));
        say(admin, "/qca mute Steve 60");
        String muted = say(steve, "hi").get(0);
        // Either 59 or 60 is accepted because a second may have passed between the mute and the
        // remaining time being worked out.
        assertTrue(muted.equals(message("chat.muted-temp", "{time}", "59")) || muted.equals(message("chat.muted-temp", "{time}", "60")), muted);
        // Alex is banned by name before ever joining. The kick text must not carry the expiry
        // label, which is the part of punishment.expiry before its first colon, because the ban is
        // permanent.
        say(admin, "/qca ban Alex 0");
        server.join("Alex");
        assertFalse(server.getLastKick("Alex").contains(message("punishment.expiry", "{remaining}", "#").split(":")[0]));
        // A duration that is not a number is refused with invalid-time, and a mute without any
        // duration gets the usage text.
        assertTrue(say(admin, "/qca ban Alex soon").contains(message("admin.invalid-time")));
        assertTrue(say(admin, "/qca mute Alex").contains(message("admin.mute-usage")));
    }

    @Test
    void lockTakesANumberAsDurationAndAnythingElseAsReason() {
        StandInPlayer admin = join("Admin", "qchat.admin");
        String locked = message("admin.chat-locked", "{admin}", "Admin");
        // "spam" is not a number, so the whole text is the reason and the lock has no end; it
        // still holds after 200 ticks (ten seconds).
        assertEquals(List.of(locked + " - Reason: spam 5"), say(admin, "/qca lock spam 5"));
        server.tick(200);
        assertTrue(plugin.isChatLocked());
        // Locking again with 3 while already locked sets a 3-second lock, which 60 ticks end.
        assertEquals(List.of(locked + " (3s)"), say(admin, "/qca lock 3"));
        server.tick(60);
        assertFalse(plugin.isChatLocked());
    }

    @Test
    void slowmodeNeedsANumberOrOff() {
        StandInPlayer admin = join("Admin", "qchat.admin");
        assertEquals(List.of(message("admin.slowmode-usage")), say(admin, "/qca slowmode"));
        assertEquals(List.of(message("admin.invalid-number")), say(admin, "/qca slowmode fast"));
        // Decimals are allowed, and the "OFF" on the next line shows that off is matched
        // regardless of case; off leaves the slowmode at 0.0.
        assertEquals(List.of(message("admin.slowmode-set", "{time}", "2.5")), say(admin, "/qca slowmode 2.5"));
        assertEquals(List.of(message("admin.slowmode-off")), say(admin, "/qca slowmode OFF"));
        assertEquals(0.0, plugin.getSlowmode());
    }

    @Test
    void filterRefusesMissingWordsAndBadUsage() {
        StandInPlayer admin = join("Admin", "qchat.admin");
        assertEquals(List.of(message("admin.filter-not-found")), say(admin, "/filter remove toad"));
        assertEquals(List.of(message("admin.filter-usage")), say(admin, "/filter add"));
        assertEquals(List.of(message("admin.filter-usage")), say(admin, "/filter swap toad"));
        // None of the refused filter commands changed the rule list, which keeps its three
        // entries.
        assertEquals(3, plugin.getConfigManager().getFiltersConfig().getMapList("rules").size());
    }

    @Test
    void analyzerFlags() {
        StandInPlayer alex = join("Alex");
        LiveChatAnalyzer analyzer = plugin.getLiveModeManager().getAnalyzer();
        // Every call uses the same id, so the analyzer builds history across these lines.
        UUID id = UUID.randomUUID();
        assertEquals(Set.of(ChatFlag.CLEAN), analyzer.analyze(id, "Steve", "hello there").getFlags());
        assertEquals(Set.of(ChatFlag.CAPS), analyzer.analyze(id, "Steve", "GOOD MORNING").getFlags());
        // After "GOOD MORNING", " good morning" differs only in case and a leading space, and is
        // flagged as SPAM.
        assertEquals(Set.of(ChatFlag.SPAM), analyzer.analyze(id, "Steve", " good morning").getFlags());
        assertEquals(Set.of(ChatFlag.FILTER), analyzer.analyze(id, "Steve", "damn it").getFlags());
        // This fourth line in a row from the same id is expected to be FLOOD; the @alex is also a
        // MENTION, since Alex joined at the start of the test.
        assertEquals(EnumSet.of(ChatFlag.FLOOD, ChatFlag.MENTION), analyzer.analyze(id, "Steve", "hi @alex").getFlags());
        // Alex naming himself from his own id gets no MENTION flag.
        assertEquals(Set.of(ChatFlag.CLEAN), analyzer.analyze(alex.getUniqueId(), "Alex", "I am @Alex").getFlags());
    }

    @Test
    void announcementTargetAndTypeErrors() {
        StandInPlayer admin = join("Admin", "qchat.admin", "qchat.announce");
        StandInPlayer steve = join("Steve");
        assertEquals(List.of(message("admin.announce-usage")), say(admin, "/announcement * chat"));
        assertEquals(List.of(message("general.unknown-player")), say(admin, "/announcement Nobody chat hi"));
        assertEquals(List.of(message("general.unknown-player")), say(admin, "/announcement rank:vip chat hi"));
        assertEquals(List.of(message("admin.announce-type-error", "{type}", "shout")), say(admin, "/announcement * shout hi"));
        assertEquals(List.of(message("admin.announce-type-error", "{type}", "shout")), say(admin, "/qca announce shout hi"));
        assertEquals(List.of(message("admin.announce-usage")), say(admin, "/qca announce chat"));
        // None of the refused announcements reached Steve, and Steve lacks the permission to
        // announce at all.
        assertTrue(received(steve).isEmpty());
        assertEquals(List.of(message("general.no-permission")), say(steve, "/announcement * chat hi"));
    }
}
