/*
 * Exercises the admin commands end to end: each test joins players with chosen permissions, sends
 * slash commands or chat through say, and checks what players received, what the plugin reports,
 * or what ended up on disk. Expected texts come from message with placeholder and value pairs, so
 * the assertions follow the language file rather than fixed strings. Timed behaviour is driven by
 * server.tick: lock expiry, bossbar lifetime, auto-message rotation and the RAM monitor. Tests
 * that edit files in the data folder must write them before the matching reload command, because
 * only the reload makes the plugin read them again.
 */
package pl.melnoro.qchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

class AdminCommandsTest extends QChatTestBase {

    @Test
    void reloadRereadsTheFiles() throws Exception {
        // Steve joins before any file is edited, so the later checks show the running plugin
        // picking up the changes, not a fresh start.
        StandInPlayer admin = join("Admin", "qchat.admin");
        StandInPlayer steve = join("Steve");
        Path lang = new File(plugin.getDataFolder(), "messages/lang_en.yml").toPath();
        // Rewrites the reload confirmation in the English language file; the next assertion passes
        // only if /qc reload re-read this file before it answered.
        Files.writeString(lang, Files.readString(lang).replace("qChat reloaded.", "Fresh from disk."));
        assertTrue(say(admin, "/qc reload").stream().anyMatch(l -> l.contains("Fresh from disk.")));
        Path filters = new File(plugin.getDataFolder(), "filters.yml").toPath();
        // Inserts a BLOCK rule for 'turnip' straight after the rules key, indented two spaces so
        // that it lands as the first item of that list.
        Files.writeString(filters, Files.readString(filters).replace("rules:", "rules:\n  - pattern: 'turnip'\n    action: BLOCK"));
        Path emojis = new File(plugin.getDataFolder(), "emojis.yml").toPath();
        // Appends a two-space-indented entry, which only parses as a new emoji if the file ends
        // inside the mapping at that depth.
        Files.writeString(emojis, Files.readString(emojis) + "  zap: \"ZAP!\"\n");
        Path replies = new File(plugin.getDataFolder(), "auto-responder.yml").toPath();
        // Only the trigger changes from 'discord' to 'pancake'; the reply text still names
        // Discord, and that is what the check on the reply looks for.
        Files.writeString(replies, Files.readString(replies).replace("'discord'", "'pancake'"));
        assertTrue(say(admin, "/qca reload").contains(message("admin.reload-success")));
        // A BLOCK rule gives the sender only the bad-word notice, and say returns exactly that one
        // line.
        assertEquals(List.of(message("chat.bad-word")), say(steve, "I like turnip"));
        List<String> lines = say(steve, "pancake :zap:");
        // The emoji swap and the auto-responder both act on the same chat line, so both reloaded
        // files are checked with a single message.
        assertTrue(lines.stream().anyMatch(l -> l.endsWith("pancake ZAP!")), lines::toString);
        assertTrue(lines.contains("Our Discord: discord.example.com"), lines::toString);
        Files.delete(emojis);
        // A directory now sits where emojis.yml was, so that file cannot be read; the reload must
        // still report success.
        Files.createDirectory(emojis);
        assertTrue(say(admin, "/qca reload").contains(message("admin.reload-success")));
    }

    @Test
    void clearLockUnlockAndSlowmode() {
        StandInPlayer admin = join("Admin", "qchat.admin");
        StandInPlayer steve = join("Steve");
        say(admin, "/qca clear");
        assertTrue(saw(steve, message("admin.chat-cleared", "{admin}", "Admin")));
        // A leading number is read as seconds and the rest as the reason, which produces the "
        // (2s)" and " - Reason: calm down" parts of the broadcast.
        say(admin, "/qca lock 2 calm down");
        assertTrue(saw(steve, message("admin.chat-locked", "{admin}", "Admin") + " (2s) - Reason: calm down"));
        assertEquals(List.of(message("chat.locked")), say(steve, "hello"));
        // 40 ticks at 20 ticks a second are the 2 seconds of the lock, so it has run out and the
        // unlock is announced.
        server.tick(40);
        assertTrue(saw(steve, message("admin.chat-unlocked")));
        assertFalse(plugin.isChatLocked());
        say(admin, "/qca lock 2");
        say(admin, "/qca unlock");
        // This lock has no duration. The chat is still locked 40 ticks later, so the earlier
        // 2-second timer, cut short by the unlock, does not end this new lock.
        say(admin, "/qca lock");
        server.tick(40);
        assertTrue(plugin.isChatLocked());
        say(admin, "/qca unlock all good");
        assertTrue(saw(steve, message("admin.chat-unlocked") + " - Reason: all good"));
        say(admin, "/qca slowmode 30");
        // The slowmode value is echoed as a decimal, so 30 appears as "30.0".
        assertTrue(saw(steve, message("admin.slowmode-set", "{time}", "30.0")));
        say(steve, "first");
        assertTrue(saw(admin, "first"));
        // The remaining time in the cooldown text depends on the clock, so '#' marks where {time}
        // was and only the text before it is compared.
        String cooldown = message("chat.cooldown", "{time}", "#");
        assertTrue(say(steve, "second").get(0).startsWith(cooldown.substring(0, cooldown.indexOf('#'))));
        say(admin, "/qca slowmode off");
        assertTrue(saw(steve, message("admin.slowmode-off")));
        assertTrue(say(steve, "third").stream().anyMatch(l -> l.contains("third")));
    }

    @Test
    void punishments() {
        StandInPlayer admin = join("Admin", "qchat.admin");
        StandInPlayer steve = join("Steve");
        say(admin, "/qca getip Steve");
        // The joined player's address is reported as 127.0.0.1.
        assertTrue(saw(admin, message("admin.getip-format", "{player}", "Steve", "{ip}", "127.0.0.1")));
        say(admin, "/qca warn Steve be nice");
        assertTrue(saw(steve, message("admin.warn-target", "{reason}", "be nice")));
        say(admin, "/qca mute Steve 60 spam");
        assertTrue(saw(steve, message("chat.muted-temp", "{time}", "60")));
        say(steve, "am I muted");
        assertFalse(saw(admin, "am I muted"));
        say(admin, "/qca unmute Steve");
        assertTrue(say(steve, "hi again").stream().anyMatch(l -> l.contains("hi again")));
        // The "&c" in the reason becomes the "§c" colour code in the kick text, while the
        // broadcast to the admin shows the reason as plain "go away".
        say(admin, "/qca kick Steve &cgo away");
        assertFalse(steve.isOnline());
        assertEquals("§cgo away", server.getLastKick("Steve"));
        assertTrue(saw(admin, message("admin.kick-broadcast", "{player}", "Steve", "{admin}", "Admin", "{reason}", "go away")));
        say(admin, "/qca ban Steve 0 griefing");
        // Ban length 0 is permanent. server.join returns null when the player is refused, and the
        // kick text carries the ban reason.
        assertNull(server.join("Steve"));
        assertTrue(server.getLastKick("Steve").contains("griefing"));
        say(admin, "/qca unban Steve");
        assertNotNull(server.join("Steve"));
    }

    @Test
    void filterCommands() throws Exception {
        StandInPlayer admin = join("Admin", "qchat.admin");
        StandInPlayer steve = join("Steve");
        StandInPlayer alex = join("Alex");
        File file = new File(plugin.getDataFolder(), "filters.yml");
        // The word is stored in lower case ("Frog" becomes "frog") and written to filters.yml at
        // once.
        assertTrue(say(admin, "/filter add Frog").contains(message("admin.filter-add-success", "{word}", "frog")));
        assertTrue(Files.readString(file.toPath()).contains("frog"));
        say(alex, "a frog here");
        // Censoring keeps the first and last letters: "frog" becomes "f**g".
        assertTrue(saw(steve, "a f**g here"));
        // The count is 4: the three shipped rules, which AdminRulesTest also counts, plus the word
        // just added.
        assertTrue(say(admin, "/filter list").get(0).contains("(4)"));
        say(admin, "/filter toggle");
        assertFalse(plugin.getConfigManager().getConfig().getBoolean("filters.enabled"));
        say(alex, "a frog again");
        assertTrue(saw(steve, "frog again"));
        // Filters are switched back on before the removal, so the last check shows the word itself
        // is gone and not just the filtering turned off.
        say(admin, "/filter toggle");
        assertTrue(say(admin, "/filter remove frog").contains(message("admin.filter-remove-success", "{word}", "frog")));
        assertFalse(Files.readString(file.toPath()).contains("frog"));
        say(alex, "frog back");
        assertTrue(saw(steve, "frog back"));
    }

    @Test
    void autoMessagesBroadcastInTurnAndFollowToggleAndReload() throws Exception {
        StandInPlayer admin = join("Admin", "qchat.admin");
        // The first auto message shows up within 20 ticks (one second); the next one in turn comes
        // within a further 6000 ticks (five minutes).
        server.tick(20);
        assertTrue(saw(admin, "Type /qc help to see the chat commands."));
        admin.clearReceived();
        server.tick(6000);
        assertTrue(saw(admin, "Add friends with /friend invite"));
        assertTrue(say(admin, "/qca automsg toggle").contains(message("admin.automsg-disabled")));
        admin.clearReceived();
        server.tick(6000);
        // While auto messages are toggled off, nothing at all reaches the admin during the same
        // 6000 ticks.
        assertTrue(received(admin).isEmpty());
        say(admin, "/qca automsg toggle");
        File config = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
        // Replaces the message list on disk; automsg reload must pick it up, since the running
        // plugin does not read the file on its own.
        yaml.set("auto-messages.messages", List.of("<gray>Fresh news"));
        yaml.save(config);
        assertTrue(say(admin, "/qca automsg reload").contains(message("admin.automsg-reload")));
        server.tick(6000);
        assertTrue(saw(admin, "Fresh news"));
    }

    @Test
    void announcements() {
        StandInPlayer admin = join("Admin", "qchat.admin", "qchat.announce");
        StandInPlayer steve = join("Steve", "group.vip");
        StandInPlayer alex = join("Alex");
        say(admin, "/qca announce chat Hello all");
        assertTrue(saw(alex, message("admin.announce-format", "{message}", "Hello all")));
        say(admin, "/qca announce bossbar Big news");
        // Steve gets the bossbar with no target given, so a bossbar announcement from /qca goes to
        // every player online.
        assertEquals("Big news", steve.getVisibleBossBars().get(0).getTitle());
        server.tick(100);
        // The bossbar is gone after 100 ticks, which is five seconds.
        assertTrue(steve.getVisibleBossBars().isEmpty());
        for (String type : List.of("title", "subtitle", "actionbar")) {
            // For title, subtitle and actionbar, /qca announce sends nothing back to the sender's
            // chat, while /announcement with target * confirms with announce-success.
            assertTrue(say(admin, "/qca announce " + type + " Hi").isEmpty());
            assertTrue(say(admin, "/announcement * " + type + " Hi").contains(message("admin.announce-success")));
        }
        // The target rank:vip matches Steve, who joined with group.vip, and leaves out Alex.
        say(admin, "/announcement rank:vip chat VIP only");
        assertTrue(saw(steve, "[Announcement] VIP only"));
        assertFalse(saw(alex, "VIP only"));
        say(admin, "/announcement Alex chat Just you");
        assertTrue(saw(alex, "[Announcement] Just you"));
        assertFalse(saw(steve, "Just you"));
        say(admin, "/announcement all bossbar Everyone");
        assertEquals("Everyone", alex.getVisibleBossBars().get(0).getTitle());
    }

    @Test
    void serverIntroDebugAndColor() {
        StandInPlayer admin = join("Admin", "qchat.admin", "qchat.admin.debug");
        // Only the admin is online, so the online count is 1.
        assertTrue(say(admin, "/qca server").contains(message("stats.server-online", "{online}", "1")));
        assertTrue(say(admin, "/serverstats").contains(message("stats.server-header")));
        assertTrue(say(admin, "/qca intro").contains(message("admin.intro.welcome")));
        List<String> debug = say(admin, "/qca debug");
        // With the default language files every critical key is present, so debug prints the
        // verified line and no "Missing" entries.
        assertTrue(debug.contains("✔ All critical keys verified!"), debug::toString);
        assertFalse(debug.stream().anyMatch(l -> l.contains("Missing")));
        say(admin, "/qca color");
        // /qca color opens the plugin's colour menu, which is the holder of the admin's open
        // inventory.
        assertEquals(plugin.getColorGUI(), admin.getOpenTopInventory().getHolder());
    }

    @Test
    void shadowbanToggles() {
        StandInPlayer admin = join("Admin", "qchat.admin");
        StandInPlayer steve = join("Steve");
        StandInPlayer alex = join("Alex");
        assertTrue(say(admin, "/shadowban Steve").contains(message("shadowban.enabled", "{player}", "Steve")));
        // A shadowbanned sender still gets their own line back, which hides the ban from them.
        assertTrue(say(steve, "secret words").stream().anyMatch(l -> l.contains("secret words")));
        assertFalse(saw(alex, "secret words"));
        // Staff get the hidden line as a shadowban broadcast instead.
        assertTrue(saw(admin, message("shadowban.broadcast", "{player}", "Steve", "{message}", "secret words")));
        assertTrue(say(admin, "/shadowban Steve").contains(message("shadowban.disabled", "{player}", "Steve")));
        // A second /shadowban on the same player lifts the ban, so this line reaches Alex again.
        say(steve, "open words");
        assertTrue(saw(alex, "open words"));
    }

    @Test
    void ramMonitorAlertsAboveItsThreshold() {
        StandInPlayer admin = join("Admin");
        String alert = message("admin.lag-alert", "{ram}", "#");
        alert = alert.substring(0, alert.indexOf('#'));
        server.tick(100);
        // With the default threshold, 100 ticks pass without a RAM alert.
        assertFalse(saw(admin, alert));
        plugin.getConfigManager().getConfig().set("stats-monitor.ram-threshold", 0);
        plugin.saveConfig();
        // The new threshold is saved and the plugin restarted so that the monitor starts with 0.
        // The admin then joins again, holding no permissions, and still gets the alert within 100
        // ticks.
        restart();
        admin = join("Admin");
        server.tick(100);
        assertTrue(saw(admin, alert));
    }
}
