/*
 * Checks the rules a chat line must pass before it is broadcast: mutes, chat lock, slowmode,
 * length and caps limits, word filters, shadowbans, mention muting, and chat lines taken as a
 * prompt answer or held back by a join captcha. Each test first calls players to join an admin and
 * Alex. The delivered helper then has Alex speak and reports whether the admin got the line in the
 * normal chat format, so a refused line shows up as false together with the notice Alex saw.
 * Config values are set on the live configuration inside a test and take effect on the next line
 * without a reload.
 */
package pl.melnoro.qchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

class ChatRulesTest extends QChatTestBase {

    private StandInPlayer admin;
    private StandInPlayer alex;

    /** Alex types the line; true when the admin received it as chat. */
    private boolean delivered(String line) {
        admin.clearReceived();
        say(alex, line);
        return received(admin).stream().anyMatch(l -> l.matches("\\d\\d:\\d\\d Alex: " + Pattern.quote(line)));
    }

    /** Alex got the key's text with some {time}, which the wall clock decides. */
    private boolean sawAnyTime(String key) {
        // "@" marks where {time} stood, so the text before and after it can be matched while the
        // time value itself may be anything.
        String[] around = message(key, "{time}", "@").split("@");
        return received(alex).stream().anyMatch(l -> l.startsWith(around[0]) && l.endsWith(around[1]));
    }

    private void players() {
        admin = join("Admin", "qchat.admin");
        alex = join("Alex");
    }

    @Test
    void permanentAndExpiredMutes() {
        players();
        say(admin, "/qca mute Alex 0");
        assertFalse(delivered("hi"));
        assertTrue(saw(alex, message("chat.muted-perm")));

        say(admin, "/qca unmute Alex");
        // Writes a MUTE whose expiry is one second in the past straight into the database, so the
        // chat check has to see it as expired.
        plugin.getDatabaseManager().addPunishment(alex.getUniqueId().toString(), "MUTE", "old", System.currentTimeMillis() - 1000);
        assertTrue(delivered("expired"));
        // Once the line has passed, no active mute remains, and the lookup returns 0.
        assertEquals(0, plugin.getDatabaseManager().getActivePunishment(alex.getUniqueId().toString(), "MUTE"));
    }

    @Test
    void lockedChatLetsOnlyAdminsThrough() {
        players();
        say(admin, "/qca lock");
        assertFalse(delivered("hi"));
        assertTrue(saw(alex, message("chat.locked")));
        alex.clearReceived();
        // While chat is locked, a line from the admin still reaches Alex.
        say(admin, "still here");
        assertTrue(saw(alex, "Admin: still here"));
        say(admin, "/qca unlock");
        assertTrue(delivered("free"));
    }

    @Test
    void slowmodeBlocksTheSecondLineUnlessBypassed() {
        players();
        say(admin, "/qca slowmode 60");
        assertTrue(delivered("one"));
        assertFalse(delivered("two"));
        assertTrue(sawAnyTime("chat.cooldown"));
        alex.addPermission("qchat.slowmode.bypass");
        // With the bypass permission, a line inside the 60-second cooldown goes through; once the
        // permission is taken away, turning slowmode off lets the next line through.
        assertTrue(delivered("three"));
        alex.removePermission("qchat.slowmode.bypass");
        say(admin, "/qca slowmode off");
        assertTrue(delivered("four"));
    }

    @Test
    void lengthBoundsAreInclusive() {
        players();
        plugin.getConfigManager().getConfig().set("limits.min-length", 3);
        plugin.getConfigManager().getConfig().set("limits.max-length", 10);
        // With min 3 and max 10, "ab" (2 characters) and an 11-character line are refused, while 3
        // and exactly 10 characters pass, so both bounds are inclusive.
        assertFalse(delivered("ab"));
        assertTrue(saw(alex, message("chat.length-error", "{min}", "3", "{max}", "10")));
        assertTrue(delivered("abc"));
        assertTrue(delivered("abcdefghij"));
        assertFalse(delivered("abcdefghijk"));
    }

    @Test
    void capsLimitSkipsShortLinesAndBypassHolders() {
        players();
        // "HELLO" passes although it is all capitals, so short lines are not checked.
        assertTrue(delivered("HELLO"));
        assertTrue(delivered("HELlo!"));
        // "HELlo!" with three capitals passes and "HELLo!" with four is refused, so the default
        // limit falls between those two.
        assertFalse(delivered("HELLo!"));
        assertTrue(saw(alex, message("chat.caps-lock")));
        alex.addPermission("qchat.bypass.caps");
        assertTrue(delivered("HELLO ALL"));
        alex.removePermission("qchat.bypass.caps");
        // A caps-percentage of 0 lets an all-caps line through, so 0 turns the check off.
        plugin.getConfigManager().getConfig().set("limits.caps-percentage", 0);
        assertTrue(delivered("HELLO ALL"));
    }

    @Test
    void filterBlocksCensorsAndWarnsWithPunishment() {
        players();
        // The http link is blocked while the https one is allowed.
        assertFalse(delivered("see http://evil.net now"));
        assertTrue(saw(alex, message("chat.bad-word")));
        assertTrue(delivered("see https://example.com now"));

        admin.clearReceived();
        say(alex, "damn it, DAMN");
        // Both spellings are censored, keeping first and last letters and the case of the letters
        // left: "damn" becomes "d**n" and "DAMN" becomes "D**N".
        assertTrue(saw(admin, "Alex: d**n it, D**N"));

        // This rule lets the line through, sends Alex the bad-word notice and has the console run
        // a /qca warn, which Alex then receives.
        assertTrue(delivered("you noob"));
        assertTrue(saw(alex, message("chat.bad-word")));
        assertTrue(server.getLog().contains("[server] CONSOLE runs: /qca warn Alex Please be respectful."));
        assertTrue(saw(alex, message("admin.warn-target", "{reason}", "Please be respectful.")));

        alex.addPermission("qchat.filter.bypass");
        assertTrue(delivered("damn"));
        plugin.getConfigManager().getConfig().set("filters.enabled", false);
        alex.removePermission("qchat.filter.bypass");
        // With filters turned off, even a blocked link passes once the bypass permission is gone.
        assertTrue(delivered("www.evil.net"));
    }

    @Test
    void shadowbannedLinesReachOnlyTheSenderAndStaff() {
        players();
        StandInPlayer bob = join("Bob");
        say(admin, "/shadowban Alex");
        bob.clearReceived();
        assertFalse(delivered("can you see me"));
        assertTrue(saw(alex, "Alex: can you see me"));
        assertTrue(saw(admin, message("shadowban.broadcast", "{player}", "Alex", "{message}", "can you see me")));
        assertTrue(received(bob).isEmpty());
        // The hidden line is not sent to the console either.
        assertTrue(server.getConsole().getReceived().stream().noneMatch(l -> l.contains("can you see me")));
    }

    @Test
    void mentionAlertsCanBeMutedForAllOrOneSender() {
        players();
        StandInPlayer bob = join("Bob");
        assertTrue(say(alex, "/qc ping mute").contains(message("mentions.muted-all")));
        say(admin, "@Alex hey");
        // With all mentions muted, no sound or bossbar plays, yet the mention is still stored in
        // the history.
        assertTrue(alex.getSounds().isEmpty() && alex.getVisibleBossBars().isEmpty());
        assertEquals(1, plugin.getMentionManager().getHistory(alex.getUniqueId()).size());
        say(alex, "/qc ping mute Bob");
        say(alex, "/qc ping unmute Admin");
        say(admin, "@Alex hey");
        say(bob, "@Alex hey");
        // While everything is muted, unmuting Admin alone plays nothing, so a single unmute does
        // not lift the mute on all senders.
        assertTrue(alex.getSounds().isEmpty());
        say(alex, "/qc ping unmute");

        assertTrue(say(alex, "/qc ping mute Admin").contains(message("mentions.muted-player", "{player}", "Admin")));
        say(admin, "@Alex hey");
        assertTrue(alex.getSounds().isEmpty());
        say(bob, "@Alex hey");
        // A mute of one player only silences that sender; Bob's mention still plays the pling.
        assertEquals(List.of("BLOCK_NOTE_BLOCK_PLING"), alex.getSounds());
        assertTrue(say(alex, "/qc ping unmute Admin").contains(message("mentions.unmuted-player", "{player}", "Admin")));
        say(admin, "@Alex hey");
        // Once Admin is unmuted, the mention plays a second sound.
        assertEquals(2, alex.getSounds().size());
        assertTrue(say(alex, "/qc ping mute Nobody").contains(message("general.unknown-player")));
    }

    @Test
    void promptAnswersAndPendingCaptchaChatAreNotBroadcast() {
        players();
        alex.addPermission("qchat.color.hex");
        say(alex, "/color");
        // Alex holds qchat.color.hex, and clicking slot 15 of the colour menu makes his next chat
        // line a colour answer.
        alex.click(15, ClickType.LEFT);
        assertFalse(delivered("#FF0000"));
        // The answer is not broadcast; it is stored as the chat colour "<color:#FF0000>".
        assertEquals("<color:#FF0000>", plugin.getDatabaseManager().getChatColor(alex.getUniqueId()));

        // The setting must be on before Bob joins, so that Bob has an open captcha when he chats.
        plugin.getConfigManager().getConfig().set("settings.captcha-on-join", true);
        StandInPlayer bob = join("Bob");
        admin.clearReceived();
        assertTrue(say(bob, "let me in").contains(message("captcha.required")));
        // Bob only gets captcha.required, and the line reaches nobody.
        assertTrue(received(admin).isEmpty());
    }
}
