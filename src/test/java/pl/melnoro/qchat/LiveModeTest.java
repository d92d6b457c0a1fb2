/*
 * Covers the admin live mode. Flagged chat reaches live admins either as chat lines or as a boss
 * bar, depending on live.overlay-type. The live view lists the flagged history and teleports on a
 * click, and command spy and the automatic timeout of live mode are also tested. Settings are
 * changed in the loaded config during each test, and each flagged message is shown in whichever
 * overlay type was set just before it.
 */
package pl.melnoro.qchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

class LiveModeTest extends QChatTestBase {

    @Test
    void flaggedMessagesReachLiveAdminsAsChatAndBossBar() {
        StandInPlayer admin = join("Admin", "qchat.admin", "qchat.admin.live");
        StandInPlayer steve = join("Steve");
        // The overlay type is set while the plugin is running, and the change applies to the next
        // flagged message.
        plugin.getConfigManager().getConfig().set("live.overlay-type", "CHAT");
        assertTrue(say(admin, "/live on").contains(message("live.enabled")));
        say(steve, "WHAT IS GOING ON");
        // An all-caps line is flagged with the CAPS trigger and shown with an empty prefix,
        // followed by a separator line.
        assertTrue(saw(admin, message("live.format-chat", "{prefix}", "", "{player}", "Steve", "{message}", "WHAT IS GOING ON", "{trigger}", "CAPS")));
        assertTrue(saw(admin, message("live.separator")));
        plugin.getConfigManager().getConfig().set("live.overlay-type", "BOSSBAR");
        say(steve, "WHAT IS GOING ON");
        // The boss bar's title shows [SPAM], and turning live mode off through /qca removes it.
        assertEquals(1, admin.getVisibleBossBars().size());
        assertTrue(admin.getVisibleBossBars().get(0).getTitle().contains("[SPAM]"));
        assertTrue(say(admin, "/qca live off").contains(message("live.disabled-user")));
        assertTrue(admin.getVisibleBossBars().isEmpty());
    }

    @Test
    void liveGuiListsHistoryAndClickTeleports() {
        StandInPlayer admin = join("Admin", "qchat.admin", "qchat.admin.live");
        StandInPlayer steve = join("Steve");
        // Steve is moved to x 120 before shouting, so the teleport can be checked through the
        // admin's new x.
        steve.moveTo(new Location(server.getOrCreateWorld("world"), 120, 70, -40));
        say(steve, "SHOUTING LOUDLY");
        // The live view puts Steve's head in slot 0, with the flagged line in its lore. Clicking
        // it teleports the admin to Steve.
        say(admin, "/live view");
        assertEquals(Material.PLAYER_HEAD, admin.getOpenTopInventory().getItem(0).getType());
        assertTrue(admin.getOpenTopInventory().getItem(0).getItemMeta().getLore().stream().anyMatch(l -> l.contains("SHOUTING LOUDLY")));
        admin.clearReceived();
        admin.click(0, ClickType.LEFT);
        assertEquals(120, admin.getLocation().getX());
        assertTrue(saw(admin, message("general.teleported", "{player}", "Steve")));
    }

    @Test
    void commandSpyToggleAndAutoTimeout() {
        StandInPlayer admin = join("Admin", "qchat.admin", "qchat.admin.live");
        StandInPlayer steve = join("Steve");
        // Each spied command is shown with the player's name and the full command line.
        assertTrue(say(admin, "/live spy commands").contains(message("admin.cmd-spy-enabled")));
        say(steve, "/qc list");
        assertTrue(saw(admin, "[Spy] Steve: /qc list"));
        // The timeout is set to 2 seconds before live mode is toggled on. After 40 ticks, which is
        // 2 seconds at 20 ticks per second, live mode has turned itself off and sent the
        // auto-timeout notice.
        plugin.getConfigManager().getConfig().set("live.auto-timeout-seconds", 2);
        assertTrue(say(admin, "/live toggle").contains(message("live.enabled")));
        // Asking for /live on while live mode is already on reports already-enabled instead of
        // toggling it.
        assertTrue(say(admin, "/live on").contains(message("live.already-enabled")));
        server.tick(40);
        assertTrue(saw(admin, message("live.auto-timeout")));
        assertFalse(plugin.getLiveModeManager().isLive(admin));
    }
}
