/*
 * Ties login, join and quit to bans and per-player state. Pre-login refuses a player with an
 * active BAN punishment, building the kick text from messages, reason and remaining time. Join
 * loads the user's data, last-seen time and tag; quit unloads them and ends live mode. Both then,
 * if join-quit messages are enabled, replace the default message with a broadcast component.
 */
package pl.melnoro.qchat.listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.libs.kyori.adventure.text.Component;
import pl.melnoro.qchat.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class JoinQuitListener implements Listener {

    private final QChatPlugin plugin;

    public JoinQuitListener(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onLogin(AsyncPlayerPreLoginEvent event) {
        // This event runs off the main thread. A result of 0 means no active ban, -1 means a ban
        // with no expiry shown, and any other value is treated as an expiry time in epoch
        // milliseconds.
        long expiry = plugin.getDatabaseManager().getActivePunishment(event.getUniqueId().toString(), "BAN");

        if (expiry != 0L) {
            Component msg = plugin.getMessageManager().getComponent("punishment.ban-kick");
            String reason = plugin.getDatabaseManager().getPunishmentReason(event.getUniqueId().toString(), "BAN");
            if (reason != null) {
                msg = msg.append(Component.newline()).append(plugin.getMessageManager().getComponent("punishment.reason-prefix", "{reason}", reason));
            }

            if (expiry != -1L) {
                // Remaining time in whole seconds: an expiry 90,000 ms ahead gives 90.
                long remaining = (expiry - System.currentTimeMillis()) / 1000;
                Component expiryMsg = plugin.getMessageManager().getComponent("punishment.expiry", "{remaining}", String.valueOf(remaining));

                msg = msg.append(Component.newline()).append(expiryMsg);
            }

            // The refusal takes plain text, so the component is serialized with section-sign
            // colour codes.
            String legacyMsg = LegacyComponentSerializer.legacySection().serialize(msg);

            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, legacyMsg);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // User data is loaded before the message setting is checked, so it loads even when join
        // messages are off.
        plugin.getDatabaseManager().loadUser(event.getPlayer().getUniqueId());
        plugin.getDatabaseManager().updateLastSeen(event.getPlayer().getUniqueId());

        if (plugin.getTagsManager() != null) {
            plugin.getTagsManager().loadTag(event.getPlayer());
        }

        if (!plugin.getConfigManager().getConfig().getBoolean("join-quit.enabled")) return;

        Component component;
        Player player = event.getPlayer();

        // Players new to the server get the first-join message instead of the usual one.
        if (!player.hasPlayedBefore()) {
            component = plugin.getMessageManager().getComponent(
                    "join-quit.first-join",
                    "{player}", player.getName()
            );
        } else {
            component = plugin.getMessageManager().getComponent(
                    "join-quit.join",
                    "{player}", player.getName()
            );
        }

        // Clearing the default message avoids showing it alongside the broadcast.
        event.setJoinMessage(null);
        plugin.getMessageManager().sendAll(component);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Cleanup runs before the message setting is checked, so it happens even when quit
        // messages are off.
        plugin.getDatabaseManager().unloadUser(player.getUniqueId());
        plugin.getDatabaseManager().updateLastSeen(player.getUniqueId());

        if (plugin.getTagsManager() != null) {
            plugin.getTagsManager().unloadTag(player);
        }

        // --- CLEANUP LIVE MODE ---
        if (plugin.getLiveModeManager() != null) {
            plugin.getLiveModeManager().handleDisconnect(player);
        }

        if (!plugin.getConfigManager().getConfig().getBoolean("join-quit.enabled")) return;

        Component component = plugin.getMessageManager().getComponent(
                "join-quit.quit",
                "{player}", player.getName()
        );

        event.setQuitMessage(null);
        plugin.getMessageManager().sendAll(component);
    }
}
