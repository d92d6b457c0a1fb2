/*
 * Handles private messages between online players, keeping last-partner pairs for replies,
 * per-player ignore sets and social spy toggles, all in memory only. sendPrivateMessage checks
 * ignores both ways, passes the text to live mode, applies the chat filter and builds the message
 * through ModernChatManager. It then sends the sender and receiver versions, records both players
 * for reply and copies the message to spying staff before logging. reply and toggleIgnore look
 * players up by UUID or name and reuse this state.
 */
package pl.melnoro.qchat.manager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.libs.kyori.adventure.text.Component;
import pl.melnoro.qchat.libs.kyori.adventure.text.TextReplacementConfig;
import pl.melnoro.qchat.util.SmartFilter;

public class PrivateMessageManager {

    private final QChatPlugin plugin;
    private final Map<UUID, UUID> lastMessaged = new HashMap<>();
    private final Map<UUID, Set<UUID>> ignoredPlayers = new HashMap<>();
    private final Set<UUID> spying = new HashSet<>();

    public PrivateMessageManager(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the new state: true when the player is now spying, false when spying was just turned
     * off.
     */
    public boolean toggleSpy(Player player) {
        if (spying.contains(player.getUniqueId())) {
            spying.remove(player.getUniqueId());
            return false;
        }
        spying.add(player.getUniqueId());
        return true;
    }

    public void sendPrivateMessage(Player sender, Player target, String message) {
        // --- Ignore ---
        if (isIgnored(target.getUniqueId(), sender.getUniqueId())) {
            plugin.getMessageManager().send(sender, "private.ignored-by");
            return;
        }
        if (isIgnored(sender.getUniqueId(), target.getUniqueId())) {
            plugin.getMessageManager().send(sender, "private.ignoring");
            return;
        }

        // --- Live Mode ---
        if (plugin.getLiveModeManager() != null) {
            // Live mode gets the original text before filtering, and it gets it even when the
            // filter then blocks the message.
            plugin.getLiveModeManager().processMessage(sender.getUniqueId(), sender.getName(), message, "PM");
        }

        // --- Filter ---
        if (plugin.getConfigManager().getConfig().getBoolean("filters.enabled")
                && !sender.hasPermission("qchat.filter.bypass")) {
            SmartFilter.FilterResult result = plugin.getSmartFilter().check(message);
            if (result.isFlagged()) {
                SmartFilter.FilterAction action = result.getRule().getAction();
                if (action == SmartFilter.FilterAction.BLOCK) {
                    plugin.getMessageManager().send(sender, "chat.bad-word");
                    return;
                } else if (action == SmartFilter.FilterAction.CENSOR) {
                    // CENSOR swaps in the filtered text; a flagged result with any other action
                    // lets the original text through.
                    message = result.getMessage();
                }
            }
        }

        // The message is built once with the sender's colours and tokens, so an "[inv]" token here
        // also creates a snippet, and the same component goes into all three outputs.
        Component messageComp = plugin.getModernChatManager().processChatMessage(sender, message);

        String sFormat = plugin.getMessageManager().getMessage("private.format-sender", "{target}", target.getName());
        String rFormat = plugin.getMessageManager().getMessage("private.format-receiver", "{sender}", sender.getName());

        Component sFinal = plugin.getModernFormatter().parse(sFormat).replaceText(
                TextReplacementConfig.builder().match("\\{message\\}").replacement(messageComp).build());
        Component rFinal = plugin.getModernFormatter().parse(rFormat).replaceText(
                TextReplacementConfig.builder().match("\\{message\\}").replacement(messageComp).build());

        // Wysyłka
        plugin.getMessageManager().send(sender, sFinal);
        plugin.getMessageManager().send(target, rFinal);

        lastMessaged.put(sender.getUniqueId(), target.getUniqueId());
        // Both directions are stored, so either player can reply to the other, and a newer
        // conversation replaces the older pair.
        lastMessaged.put(target.getUniqueId(), sender.getUniqueId());

        // Podgląd socialSpy
        Component spyComp = plugin.getModernFormatter()
                .parse(plugin.getMessageManager().getMessage("private.spy-format",
                        "{sender}", sender.getName(), "{target}", target.getName()))
                .replaceText(TextReplacementConfig.builder().match("\\{message\\}").replacement(messageComp).build());

        for (Player p : Bukkit.getOnlinePlayers()) {
            // A copy goes only to players with "qchat.spy" who have spying toggled on and are
            // neither sender nor target.
            if (p.hasPermission("qchat.spy") && !p.equals(sender) && !p.equals(target)) {
                if (spying.contains(p.getUniqueId())) { // Only send if socialspy is toggled on
                    plugin.getMessageManager().send(p, spyComp);
                }
            }
        }

        // The log gets the text after censoring, not the formatted component.
        plugin.getLogManager().log("[PM] " + sender.getName() + " -> " + target.getName() + ": " + message);
    }

    public void reply(Player sender, String message) {
        UUID lastTargetId = lastMessaged.get(sender.getUniqueId());
        if (lastTargetId == null) {
            plugin.getMessageManager().send(sender, "private.no-reply-target");
            return;
        }

        Player target = Bukkit.getPlayer(lastTargetId);
        // A stored partner who has since logged off cannot be resolved, so the reply fails with
        // the unknown-player message.
        if (target == null || !target.isOnline()) {
            plugin.getMessageManager().send(sender, "general.unknown-player");
            return;
        }

        // A reply goes through the full send path, so ignores and the filter apply again.
        sendPrivateMessage(sender, target, message);
    }

    public void toggleIgnore(Player player, String targetName) {
        // The target is found by name among online players, so an offline player cannot be
        // ignored.
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            plugin.getMessageManager().send(player, "general.unknown-player");
            return;
        }

        UUID pid = player.getUniqueId();
        UUID tid = target.getUniqueId();

        // The set is created on first use; after un-ignoring everyone an empty set stays in the
        // map.
        ignoredPlayers.putIfAbsent(pid, new HashSet<>());
        Set<UUID> ignored = ignoredPlayers.get(pid);

        if (ignored.contains(tid)) {
            ignored.remove(tid);
            plugin.getMessageManager().send(player, "private.ignore-removed", "{player}", target.getName());
        } else {
            ignored.add(tid);
            plugin.getMessageManager().send(player, "private.ignore-added", "{player}", target.getName());
        }
    }

    public boolean isIgnored(UUID recipient, UUID sender) {
        // Reads as "does recipient ignore sender"; a player with no set ignores nobody.
        return ignoredPlayers.containsKey(recipient) && ignoredPlayers.get(recipient).contains(sender);
    }

    public void clearIgnores(Player player) {
        // An empty set left after toggling still counts as present here, so the player is told the
        // ignores were cleared.
        if (ignoredPlayers.containsKey(player.getUniqueId())) {
            ignoredPlayers.remove(player.getUniqueId());
            plugin.getMessageManager().send(player, "private.ignores-cleared");
        } else {
            plugin.getMessageManager().send(player, "private.not-ignoring");
        }
    }
}
