/*
 * Runs each non-cancelled chat message through an ordered chain of gates: live mode capture, mute,
 * auto private message, auto group, chat games, shadowban, lock, slowmode, length, caps and the
 * word filter. Any gate that rejects or redirects the message cancels the event and returns, so
 * later gates never see it. A message that survives is formatted, and the vanilla event is
 * cancelled. The listener then delivers the message to the recipients that the sender's channel
 * allows, to the console and to Discord, and logs it. The cooldown map is the only state kept
 * between calls.
 */
package pl.melnoro.qchat.listeners;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.libs.kyori.adventure.text.Component;
import pl.melnoro.qchat.manager.ChannelManager;
import pl.melnoro.qchat.manager.GroupChat;
import pl.melnoro.qchat.util.SmartFilter;

public class AsyncChatListener implements Listener {
    private final QChatPlugin plugin;
    /**
     * Holds the millisecond time of each player's last message that passed the slowmode gate. It
     * is written only while slowmode is active, and entries are never removed here.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public AsyncChatListener(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String message = event.getMessage();

        // Runs before every gate, so live mode sees even messages that are later muted, filtered
        // or rejected.
        if (plugin.getLiveModeManager() != null) {
            plugin.getLiveModeManager().processMessage(player.getUniqueId(), player.getName(), message);
        }

        // A value of 0 means not muted, and -1 means a permanent mute. Any other value is an
        // expiry time; for example, an expiry 90,500 ms away shows 90 seconds because integer
        // division truncates.
        long muteExpiry = plugin.getDatabaseManager().getActivePunishment(player.getUniqueId().toString(), "MUTE");
        if (muteExpiry != 0) {
            event.setCancelled(true);
            if (muteExpiry == -1) {
                plugin.getMessageManager().send(player, "chat.muted-perm");
            } else {
                long remaining = (muteExpiry - System.currentTimeMillis()) / 1000;
                plugin.getMessageManager().send(player, "chat.muted-temp", "{time}", remaining + "");
            }
            return;
        }

        UUID targetId = plugin.getAutoMsgTargets().get(player.getUniqueId());
        // An online target turns the line into a private message. If the target is missing, the
        // sender is told, the mapping is dropped, and the message carries on into normal chat.
        if (targetId != null) {
            Player target = Bukkit.getPlayer(targetId);
            if (target != null && target.isOnline()) {
                event.setCancelled(true);
                plugin.getPrivateMessageManager().sendPrivateMessage(player, target, message);
                return;
            } else {
                plugin.getMessageManager().send(player, "general.unknown-player");
                plugin.getAutoMsgTargets().remove(player.getUniqueId());
            }
        }

        String autoGroupName = plugin.getGroupManager().getAutoGroup(player.getUniqueId());
        // A deleted group or a lost membership clears the auto group, and the message then falls
        // through to public chat.
        if (autoGroupName != null) {
            GroupChat group = plugin.getGroupManager().getGroup(autoGroupName);
            if (group != null && group.isMember(player.getUniqueId())) {
                event.setCancelled(true);
                plugin.getGroupManager().sendGroupMessage(player, group, message);
                return;
            } else {
                plugin.getGroupManager().setAutoGroup(player.getUniqueId(), null);
            }
        }

        // Every message that reaches this point is offered as a game answer, even if the lock,
        // slowmode or filter cancels it afterwards.
        if (plugin.getConfigManager().getConfig().getBoolean("modules.chat-games") && plugin.getChatGamesManager() != null) {
            plugin.getChatGamesManager().checkAnswer(player, message);
        }
        // The shadowbanned sender alone sees the message, rendered with the default format
        // whatever their rank. Holders of qchat.admin or qchat.spy get a notice instead, and
        // everyone else sees nothing.
        if (plugin.getConfigManager().getConfig().getBoolean("modules.shadowban", true) && plugin.getDatabaseManager().isShadowbanned(player.getUniqueId())) {
            event.setCancelled(true);
            
            String formatStr = plugin.getConfigManager().getConfig().getString("chat-format.default");
            Component messageComp = plugin.getModernChatManager().processChatMessage(player, message);
            Component finalComp = plugin.getModernChatManager().formatChat(player, formatStr, messageComp);
            
            plugin.getModernFormatter().getAudiences().player(player).sendMessage(finalComp);
            
            for (Player admin : Bukkit.getOnlinePlayers()) {
                if (admin.hasPermission("qchat.admin") || admin.hasPermission("qchat.spy")) {
                    plugin.getMessageManager().send(admin, "shadowban.broadcast", "{player}", player.getName(), "{message}", message);
                }
            }
            
            plugin.getLogManager().log("[SHADOWBAN] " + player.getName() + ": " + message);
            return;
        }

        if (plugin.isChatLocked() && !player.hasPermission("qchat.admin")) {
            event.setCancelled(true);
            plugin.getMessageManager().send(player, "chat.locked");
            return;
        }

        double slowmode = plugin.getSlowmode();
        // The slowmode is in seconds and may be fractional. With 2.5 and a last message 1,200 ms
        // ago, 1200 < 2500 blocks the message and shows 2.5 − 1.2 = "1.3".
        if (slowmode > 0 && !player.hasPermission("qchat.slowmode.bypass")) {
            long last = cooldowns.getOrDefault(player.getUniqueId(), 0L);
            long now = System.currentTimeMillis();
            if (now - last < slowmode * 1000) {
                event.setCancelled(true);
                double remaining = slowmode - ((now - last) / 1000.0);
                String timeStr = String.format("%.1f", remaining);
                plugin.getMessageManager().send(player, "chat.cooldown", "{time}", timeStr);
                return;
            }
            // The timestamp is stored before the length, caps and filter gates run, so a message
            // they reject still starts the cooldown.
            cooldowns.put(player.getUniqueId(), now);
        }

        int min = plugin.getConfigManager().getConfig().getInt("limits.min-length", 1);
        int max = plugin.getConfigManager().getConfig().getInt("limits.max-length", 256);
        // Both bounds are inclusive; with the defaults, lengths 1 through 256 pass.
        if (message.length() < min || message.length() > max) {
            event.setCancelled(true);
            plugin.getMessageManager().send(player, "chat.length-error", "{min}", min + "", "{max}", max + "");
            return;
        }

        if (!player.hasPermission("qchat.bypass.caps")) {
            int capsLimit = plugin.getConfigManager().getConfig().getInt("limits.caps-percentage", 50);
            if (capsLimit > 0) {
                int minCapsLen = plugin.getConfigManager().getConfig().getInt("limits.min-caps-length", 5);
                // Only messages longer than minCapsLen are checked, and the percentage truncates.
                // "HELLO world" has 11 characters and 5 capitals, giving 500/11 = 45, which
                // passes; 9 capitals out of 11 give 81, which is blocked at 50.
                if (message.length() > minCapsLen) {
                    int uppers = countUpperCase(message);
                    if (uppers * 100 / message.length() > capsLimit) {
                        event.setCancelled(true);
                        plugin.getMessageManager().send(player, "chat.caps-lock");
                        return;
                    }
                }
            }
        }

        if (plugin.getConfigManager().getConfig().getBoolean("filters.enabled") &&
                !player.hasPermission("qchat.filter.bypass")) {
                    
            // BLOCK cancels the message. CENSOR swaps in the filtered text, both for the rest of
            // this method and on the event. Any other action only warns the sender and lets the
            // original text through.
            SmartFilter.FilterResult result = plugin.getSmartFilter().check(message);
            
            if (result.isFlagged() && result.getRule() != null) {
                SmartFilter.FilterAction action = result.getRule().getAction();
                String originalMsg = message;

                if (action == SmartFilter.FilterAction.BLOCK) {
                    event.setCancelled(true);
                    plugin.getMessageManager().send(player, "chat.bad-word");
                    
                    plugin.getLogManager().log("[FILTER-BLOCK] " + player.getName() + ": " + originalMsg);
                    return; 
                }

                else if (action == SmartFilter.FilterAction.CENSOR) {
                    message = result.getMessage();
                    event.setMessage(message);
                    
                    plugin.getLogManager().log("[FILTER-CENSOR] " + player.getName() + ": " + message + " (was: " + originalMsg + ")");
                }

                else {
                    plugin.getMessageManager().send(player, "chat.bad-word");
                    plugin.getLogManager().log("[FILTER-WARN] " + player.getName() + ": " + originalMsg);
                }

                // Reached only for CENSOR and warning actions, since BLOCK returns earlier. The
                // command goes through runTask because this chat event may fire off the main
                // server thread.
                if (result.getRule().getPunishment() != null) {
                    String cmd = result.getRule().getPunishment().replace("{player}", player.getName());
                    Bukkit.getScheduler().runTask(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd));
                }
            }
        }

        // Admin outranks VIP, which outranks default; a missing rank key keeps the format chosen
        // before it.
        String formatStr = plugin.getConfigManager().getConfig().getString("chat-format.default", "{player}: {message}");
        
        if (player.hasPermission("qchat.admin")) {
            formatStr = plugin.getConfigManager().getConfig().getString("chat-format.admin", formatStr);
        } else if (player.hasPermission("qchat.vip")) {
            formatStr = plugin.getConfigManager().getConfig().getString("chat-format.vip", formatStr);
        }

        // Returning here leaves the event uncancelled, so the server's own chat handling still
        // broadcasts the message.
        if (plugin.getModernChatManager() == null) {
            plugin.getLogger().severe("ModernChatManager is null! Chat processing aborted.");
            return;
        }

        Component messageComp = plugin.getModernChatManager().processChatMessage(player, message);
        Component finalComp = plugin.getModernChatManager().formatChat(player, formatStr, messageComp);

        // Cancelled so the server does not broadcast a second copy; delivery below is done by
        // hand.
        event.setCancelled(true);

        // The channel belongs to the sender, and shouldSee decides for each recipient. The sender
        // gets their own message only if shouldSee allows it.
        ChannelManager.ChatChannel channel = plugin.getChannelManager().getChannel(player.getUniqueId());
        
        for (Player recipient : Bukkit.getOnlinePlayers()) {
            if (plugin.getChannelManager().shouldSee(recipient, player, channel)) {
                plugin.getModernFormatter().getAudiences().player(recipient).sendMessage(finalComp);
            }
        }
        
        // The console always gets the formatted component, while Discord gets only the name and
        // the raw, possibly censored, text.
        plugin.getModernFormatter().getAudiences().console().sendMessage(finalComp);
        if (plugin.getDiscordManager().isEnabled()) {
            plugin.getDiscordManager().sendMessage(player.getName(), message);
        }

        plugin.getDatabaseManager().logMessage(player.getUniqueId().toString(), player.getName(), message);
        
        // The log prefix uses the channel's string form.
        String logPrefix = "[" + channel + "] ";
        plugin.getLogManager().log(logPrefix + player.getName() + ": " + message);
        plugin.getStatsManager().addMessage(player.getUniqueId());

        if (plugin.getMentionManager() != null) {
            plugin.getMentionManager().processMentions(player, message);
        }

        if (plugin.getAutoResponderManager() != null) {
            plugin.getAutoResponderManager().checkAndRespond(player, message);
        }
    }

    /**
     * Counts every char for which Character.isUpperCase is true, so capitals from any script count
     * toward the caps limit.
     */
    private int countUpperCase(String message) {
        int count = 0;
        for (char c : message.toCharArray()) {
            if (Character.isUpperCase(c)) count++;
        }
        return count;
    }
}
