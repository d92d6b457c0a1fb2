/*
 * Gates players behind a captcha. When captcha-on-join is enabled, a player without the bypass
 * permission is marked pending on join. While pending, their chat and commands are cancelled. The
 * captcha GUI is recognised only by its title matching the configured message. A click on an item
 * whose name starts with the green colour code solves the captcha, and any other item fails it.
 * Closing the GUI while still pending reopens it shortly afterwards.
 */
package pl.melnoro.qchat.listeners;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;

import pl.melnoro.qchat.QChatPlugin;

public class CaptchaListener implements Listener {
    private final QChatPlugin plugin;

    public CaptchaListener(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR makes this run after every other join handler.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (plugin.getConfigManager().getConfig().getBoolean("settings.captcha-on-join", false)) {
            if (!event.getPlayer().hasPermission("qchat.captcha.bypass")) {
                plugin.getCaptchaManager().requireCaptcha(event.getPlayer());
            }
        }
    }

    /**
     * LOW runs before NORMAL handlers, so a pending player's message is cancelled before
     * AsyncChatListener, which ignores cancelled events.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onChat(AsyncPlayerChatEvent event) {
        if (plugin.getCaptchaManager().isPending(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            plugin.getMessageManager().send(event.getPlayer(), "captcha.required");
        }
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (plugin.getCaptchaManager().isPending(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            plugin.getMessageManager().send(event.getPlayer(), "captcha.required");
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        // Every click in any view carrying this title is cancelled, so items cannot be taken out
        // of the captcha.
        if (title.equals(plugin.getMessageManager().getMessage("gui.captcha.title"))) {
            event.setCancelled(true);
            
            // Clicks on empty slots or on the player's own inventory are ignored and count neither
            // as a pass nor as a fail.
            if (event.getCurrentItem() == null || event.getClickedInventory() != event.getView().getTopInventory()) return;
            
            Player player = (Player) event.getWhoClicked();
            
            // The pass mark is a display name that begins with the legacy green code §a.
            if (event.getCurrentItem().getItemMeta() != null && 
                event.getCurrentItem().getItemMeta().getDisplayName().startsWith("§a")) {
                plugin.getCaptchaManager().solve(player);
                // solve runs before the close, so the close handler finds the player no longer
                // pending and does not reopen the GUI.
                player.closeInventory();
            } 

            else {
                plugin.getCaptchaManager().fail(player);
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getView().getTitle().equals(plugin.getMessageManager().getMessage("gui.captcha.title"))) {
            if (plugin.getCaptchaManager().isPending(event.getPlayer().getUniqueId())) {
                // The reopen waits 5 ticks instead of opening inside the close event. Pending is
                // checked again because the player may have solved the captcha or left in the
                // meantime.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (plugin.getCaptchaManager().isPending(event.getPlayer().getUniqueId())) {
                        plugin.getCaptchaGUI().open((Player) event.getPlayer());
                    }
                }, 5L);
            }
        }
    }
}
