/*
 * Follows a chat line from typing to every place it ends up: its format as seen by players and the
 * console, channels, the chat log file and database table, the message count, emojis, colours and
 * item or inventory placeholders, mentions, auto-responder replies, chat games and the Discord
 * webhook. Components returned by the chat manager are searched with clickCommand to find the
 * command behind a shared snapshot, which another player then runs. Several tests change config
 * values at runtime before the players act, so the new values hold from the next line on.
 */
package pl.melnoro.qchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.boss.BossBar;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.StandInPlayer;
import org.bukkit.standin.WebhookStandIn;
import org.junit.jupiter.api.Test;

import pl.melnoro.qchat.libs.kyori.adventure.text.Component;

class ChatTest extends QChatTestBase {

    @Test
    void chatIsFormattedDeliveredLoggedAndCounted() throws Exception {
        StandInPlayer admin = join("Admin", "qchat.admin", "qchat.staffchat");
        StandInPlayer vip = join("Vip", "qchat.vip", "qchat.tag.builder");
        StandInPlayer alex = join("Alex");
        // Setting the builder tag makes Vip's prefix read "[Builder] [VIP]", tag first.
        plugin.getTagsManager().setTag(vip, "builder");

        admin.clearReceived();
        say(alex, "hello there");
        assertTrue(received(admin).get(0).matches("\\d\\d:\\d\\d Alex: hello there"), received(admin).toString());
        // The console copy keeps the colour codes, ending in "§8:§r" before the text.
        assertTrue(server.getConsole().getReceived().stream().anyMatch(l -> l.endsWith("Alex§8:§r hello there")));
        assertTrue(say(vip, "hi").get(0).matches("\\d\\d:\\d\\d \\[Builder\\] \\[VIP\\] Vip: hi"));
        assertTrue(say(admin, "yo").get(0).matches("\\d\\d:\\d\\d \\[Admin\\] Admin: yo"));

        say(admin, "/channel STAFF");
        alex.clearReceived();
        // In the STAFF channel the line starts with "[Staff]" before the time, and Alex, who is
        // not staff, gets nothing.
        assertTrue(say(admin, "staff only").get(0).matches("\\[Staff\\] \\d\\d:\\d\\d \\[Admin\\] Admin: staff only"));
        assertTrue(received(alex).isEmpty());

        String log = Files.readString(dir.resolve("plugins/qChat/logs/chat.log"));
        // The log file records each line with its channel in brackets.
        assertTrue(log.contains("[GLOBAL] Alex: hello there") && log.contains("[STAFF] Admin: staff only"), log);
        // The row with the lowest id is Alex's "hello there", the first line spoken in this test.
        try (ResultSet rs = plugin.getDatabaseManager().getConnection().createStatement()
                .executeQuery("SELECT name, message FROM chat_logs ORDER BY id LIMIT 1")) {
            assertEquals("Alex: hello there", rs.getString(1) + ": " + rs.getString(2));
        }
        // Only Alex's one line counts toward his total.
        assertEquals(1, plugin.getStatsManager().getMessageCount(alex.getUniqueId()));
    }

    @Test
    void emojisColoursAndPlaceholdersAndSnapshotView() {
        StandInPlayer steve = join("Steve", "qchat.color");
        StandInPlayer alex = join("Alex");
        steve.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        plugin.getDatabaseManager().setChatColor(alex.getUniqueId(), "<gold>");

        say(steve, "I :heart: &cred [item] [inv] [ender]");
        // Steve holds qchat.color, so "&c" becomes "§c". ":heart:" becomes U+2764, and each
        // placeholder is coloured (§b or §d) before "§c" is restored for the rest of the line.
        assertTrue(alex.getReceived().get(0).endsWith("§r I \u2764 §cred §b[diamond sword]§c §b"
                + message("sharing.inv-text", "{player}", "Steve") + "§c §d" + message("sharing.ender-text", "{player}", "Steve")));
        steve.clearReceived();
        say(alex, "&cplain");
        // Alex has no colour permission, so "&c" stays as typed; his stored "<gold>" colour shows
        // as "§6" in front of it.
        assertTrue(steve.getReceived().get(0).endsWith("§8:§r §6&cplain"), steve.getReceived().toString());

        // The component is built straight from the chat manager, because the click command it
        // carries does not appear in the plain received text.
        String view = clickCommand(plugin.getModernChatManager().processChatMessage(steve, "[inv]"));
        assertTrue(view.startsWith("/qc view "), view);
        say(alex, view);
        // The snapshot keeps what Steve held, so slot 0 of the opened view is the diamond sword.
        assertEquals(Material.DIAMOND_SWORD, alex.getOpenTopInventory().getItem(0).getType());
        // An id with no stored snapshot is reported as expired.
        assertTrue(say(alex, "/qc view ZZZZZZ").contains(message("sharing.expired", "{id}", "ZZZZZZ")));
    }

    /**
     * Searches the component tree depth first and returns the value of the first click event
     * found, or null when no node has one.
     */
    private static String clickCommand(Component component) {
        if (component.clickEvent() != null) return component.clickEvent().value();
        return component.children().stream().map(ChatTest::clickCommand).filter(c -> c != null).findFirst().orElse(null);
    }

    @Test
    void mutedPlayersLinesAreStopped() {
        StandInPlayer admin = join("Admin", "qchat.admin");
        StandInPlayer alex = join("Alex");
        say(admin, "/qca mute Alex 60 spam");
        admin.clearReceived();
        List<String> got = say(alex, "hi");
        assertTrue(received(admin).isEmpty());
        String[] around = message("chat.muted-temp", "{time}", "@").split("@");
        // The mute notice is the only line Alex gets back; its remaining time depends on the
        // clock, so only the text around it is compared.
        assertTrue(got.size() == 1 && got.get(0).startsWith(around[0]) && got.get(0).endsWith(around[1]), got.toString());
        say(admin, "/qca unmute Alex");
        say(alex, "back");
        assertTrue(saw(admin, "Alex: back"));
    }

    @Test
    void mentionPlaysSoundShowsBossBarAndIsListed() {
        StandInPlayer steve = join("Steve");
        StandInPlayer alex = join("Alex");
        say(steve, "look @alex");
        assertEquals(List.of("BLOCK_NOTE_BLOCK_PLING"), alex.getSounds());
        List<BossBar> bars = alex.getVisibleBossBars();
        // Colours are stripped from the bossbar title before it is compared with the
        // single-mention text; the sender gets no sound or bar.
        assertEquals(message("mentions.bossbar-single", "{sender}", "Steve"), org.bukkit.ChatColor.stripColor(bars.get(0).getTitle()));
        assertTrue(steve.getSounds().isEmpty() && steve.getVisibleBossBars().isEmpty());
        server.tick(50);
        // The bossbar is gone after 50 ticks, or two and a half seconds.
        assertTrue(alex.getVisibleBossBars().isEmpty());

        say(alex, "/mentions");
        // Slot 10 of the mentions menu holds the newest mention as paper, with the sender in its
        // name and the line in its lore.
        ItemStack item = alex.getOpenTopInventory().getItem(10);
        assertEquals(Material.PAPER, item.getType());
        assertTrue(item.getItemMeta().getDisplayName().contains("Steve"));
        assertTrue(item.getItemMeta().getLore().stream().anyMatch(l -> l.contains("look @alex")));
    }

    @Test
    void autoResponderRepliesToItsAuthor() {
        StandInPlayer steve = join("Steve");
        StandInPlayer alex = join("Alex");
        assertTrue(say(steve, "Whats the IP?").contains("The server address is play.example.com"));
        // The reply goes only to the author; others never see it.
        assertFalse(saw(alex, "play.example.com"));
        // A line without a trigger gets no reply.
        assertFalse(say(steve, "just chatting").stream().anyMatch(l -> l.contains("example.com")));
    }

    @Test
    void chatGameStartsOnItsTimerAndFirstRightAnswerWins() {
        // Two players are enough to start a game, and both word games use "qChat", so any game
        // other than arithmetic has the same answer.
        plugin.getConfigManager().getGamesConfig().set("min-players", 2);
        plugin.getConfigManager().getGamesConfig().set("games.copy.words", List.of("qChat"));
        plugin.getConfigManager().getGamesConfig().set("games.unscramble.words", List.of("qChat"));
        StandInPlayer steve = join("Steve");
        StandInPlayer alex = join("Alex");
        server.tick(6000);
        String start = received(alex).stream().filter(l -> l.contains("Chat game!")).findFirst().orElseThrow();
        // An arithmetic game shows a sum like "7 * 3" in its start line; the answer is worked out
        // from it, otherwise "qChat" is used.
        Matcher math = Pattern.compile("(-?\\d+) ([-+*]) (\\d+)").matcher(start);
        String answer = "qChat";
        if (math.find()) {
            int a = Integer.parseInt(math.group(1)), b = Integer.parseInt(math.group(3));
            // The default branch covers '*', the only operator left; for "7 * 3" it gives 21.
            answer = String.valueOf(switch (math.group(2)) { case "+" -> a + b; case "-" -> a - b; default -> a * b; });
        }

        // The trailing "!" makes Alex's answer wrong, so Steve's exact answer wins.
        say(alex, answer + "!");
        say(steve, answer);
        assertTrue(server.getLog().contains("[server] CONSOLE runs: /give Steve diamond 1"));
        // The {time} of 0 shows the game was solved within the same second it started.
        assertTrue(saw(alex, message("games.correct", "{player}", "Steve", "{time}", "0")));
        say(alex, answer);
        // After the game is won, a right answer earns nothing more.
        assertFalse(server.getLog().stream().anyMatch(l -> l.contains("runs: /give Alex")));
    }

    @Test
    void chatLinesArePostedToTheDiscordWebhook() throws Exception {
        // Port 0 lets the system pick any free port; the URL is read back from the webhook.
        WebhookStandIn webhook = WebhookStandIn.start(0);
        try {
            plugin.getConfigManager().getConfig().set("discord.webhook-url", webhook.getUrl());
            StandInPlayer alex = join("Alex");
            // Discord posting is still off, so this line is not sent.
            say(alex, "not relayed");
            plugin.getConfigManager().getConfig().set("discord.enabled", true);
            say(alex, "say \"hi\"");
            // Exactly one body arrives within 5000 ms, with the quotes in the text escaped in the
            // JSON.
            assertEquals(List.of("{\"username\":\"Alex\",\"content\":\"say \\\"hi\\\"\"}"), webhook.awaitBodies(1, 5000));
        } finally {
            // Stopping the webhook in finally frees its port even when an assertion fails.
            webhook.stop();
        }
    }
}
