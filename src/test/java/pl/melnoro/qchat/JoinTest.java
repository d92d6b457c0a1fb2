/*
 * Covers what happens when a player connects: first-join, join and quit notices to admins, the
 * stored last-seen time, a ban checked at login, and a captcha that holds back chat until the
 * right item is clicked. The first test takes Steve through a first join, a quit and a second
 * join, then bans him and adds a further ban record after which he can join again. The second
 * drives the captcha inventory through a click outside it, a wrong click, a retry, a close and a
 * success, and advances server ticks to reach each reopen.
 */
package pl.melnoro.qchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

class JoinTest extends QChatTestBase {

    @Test
    void joinQuitMessagesLastSeenAndBanAtLogin() {
        StandInPlayer admin = join("Admin", "qchat.admin");
        // Steve joins through server.join with no permissions. His first join gives the admin the
        // first-join notice, and his later join gives the plain join notice.
        StandInPlayer steve = server.join("Steve");
        assertTrue(saw(admin, message("join-quit.first-join", "{player}", "Steve")));
        // The time is read before the quit, so the stored last-seen value must be at or after it.
        long beforeQuit = System.currentTimeMillis();
        server.quit("Steve");
        assertTrue(saw(admin, message("join-quit.quit", "{player}", "Steve")));
        assertTrue(plugin.getDatabaseManager().getLastSeen(steve.getUniqueId()) >= beforeQuit);
        admin.clearReceived();
        server.join("Steve");
        assertEquals(List.of(message("join-quit.join", "{player}", "Steve")), received(admin));
        // After the ban, server.join returns null and the kick text holds the reason. For the
        // expiry line, only the text before the {remaining} placeholder is compared, because the
        // remaining time varies.
        say(admin, "/qca ban Steve 60 cheating");
        assertNull(server.join("Steve"));
        String kick = ChatColor.stripColor(server.getLastKick("Steve"));
        assertTrue(kick.contains(message("punishment.reason-prefix", "{reason}", "cheating")), kick);
        assertTrue(kick.contains(message("punishment.expiry", "{remaining}", "#").split("#")[0]), kick);
        // A further BAN record is added with a time one second in the past, and with it Steve can
        // join again.
        plugin.getDatabaseManager().addPunishment(steve.getUniqueId().toString(), "BAN", "old", System.currentTimeMillis() - 1000);
        assertNotNull(server.join("Steve"));
    }

    @Test
    void captchaBlocksChatUntilTheRightItemIsClicked() {
        // Captcha on join is switched on in the loaded config before Steve joins. His join then
        // opens the captcha inventory, and both chat and commands answer only captcha.required.
        plugin.getConfigManager().getConfig().set("settings.captcha-on-join", true);
        StandInPlayer steve = join("Steve");
        Inventory captcha = steve.getOpenTopInventory();
        assertEquals(plugin.getCaptchaGUI(), captcha.getHolder());
        assertEquals(List.of(message("captcha.required")), say(steve, "hello"));
        assertEquals(List.of(message("captcha.required")), say(steve, "/qc help"));
        // The right item is the one whose name starts with the green colour code §a. The loop
        // scans the slots from 0 until it finds it.
        int right = 0;
        while (!captcha.getItem(right).getItemMeta().getDisplayName().startsWith("§a")) {
            right++;
        }
        // The click lands past the captcha's size, in Steve's own inventory. Even while that slot
        // holds the right item, this does not pass the captcha, so Steve stays pending.
        steve.getInventory().setItem(0, captcha.getItem(right));
        steve.click(captcha.getSize() + 27, ClickType.LEFT);
        assertTrue(plugin.getCaptchaManager().isPending(steve.getUniqueId()));
        // A wrong slot is clicked (1 if the right one is 0, otherwise 0) and fails. Five ticks
        // later a new captcha inventory opens, and it stays open through the next 100 ticks.
        steve.click(right == 0 ? 1 : 0, ClickType.LEFT);
        assertTrue(saw(steve, message("captcha.fail")));
        server.tick(5);
        Inventory retry = steve.getOpenTopInventory();
        assertEquals(plugin.getCaptchaGUI(), retry.getHolder());
        assertNotEquals(captcha, retry);
        server.tick(100);
        assertEquals(retry, steve.getOpenTopInventory());
        // After Steve closes it, nothing is open after 4 ticks, and the captcha opens again on the
        // 5th tick.
        steve.closeInventory();
        server.tick(4);
        assertNull(steve.getOpenTopInventory());
        server.tick(1);
        captcha = steve.getOpenTopInventory();
        assertNotNull(captcha);
        right = 0;
        while (!captcha.getItem(right).getItemMeta().getDisplayName().startsWith("§a")) {
            right++;
        }
        steve.clearReceived();
        // Clicking the right item gives success, closes the inventory and lets Steve's chat
        // through.
        steve.click(right, ClickType.LEFT);
        assertTrue(saw(steve, message("captcha.success")));
        assertNull(steve.getOpenTopInventory());
        assertTrue(say(steve, "hello").stream().anyMatch(l -> l.contains("hello")));
    }
}
