/*
 * Captures the next chat line of any player who was put in a waiting state. It runs at LOWEST
 * priority, so it takes the line and cancels it before other chat handlers. If a callback was
 * registered with awaitInput, the input goes to that callback on the main thread. Otherwise it is
 * parsed as a hex colour or gradient and stored as the player's chat colour.
 */
package pl.melnoro.qchat.listeners;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

import pl.melnoro.qchat.QChatPlugin;

public class ChatInputListener implements Listener {
    private final QChatPlugin plugin;

    /**
     * Decides whether a player's next message is captured; the callback and context maps are
     * optional companions.
     */
    private final Set<UUID> waitingForInput = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Consumer<String>> callbacks = new ConcurrentHashMap<>();
    private final Map<UUID, String> contexts = new ConcurrentHashMap<>();

    public ChatInputListener(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers no callback, so the next line goes to the colour parser.
     */
    public void awaitInput(UUID uuid) {
        this.waitingForInput.add(uuid);
    }

    public void awaitInput(Player player, String context, Consumer<String> callback) {
        this.waitingForInput.add(player.getUniqueId());
        this.callbacks.put(player.getUniqueId(), callback);
        this.contexts.put(player.getUniqueId(), context);
    }

    public void cancelInput(UUID uuid) {
        this.waitingForInput.remove(uuid);
        this.callbacks.remove(uuid);
        this.contexts.remove(uuid);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();

        if (!this.waitingForInput.contains(uuid)) return;

        event.setCancelled(true);
        // Waiting ends with this one message, even when the message is a cancel word or invalid
        // input.
        this.waitingForInput.remove(uuid);

        String input = event.getMessage().trim();
        Consumer<String> callback = this.callbacks.remove(uuid);
        this.contexts.remove(uuid);

        // The cancel words match without regard to case after trimming, and the callback is
        // discarded without being run.
        if (input.equalsIgnoreCase("cancel") || input.equalsIgnoreCase("anuluj")) {
            plugin.getMessageManager().send(event.getPlayer(), "general.canceled");
            return;
        }

        if (callback != null) {
            // Deferred with runTask because this event can run off the main thread.
            Bukkit.getScheduler().runTask(this.plugin, () -> callback.accept(input));
            return;
        }

        this.handleLegacyColorInput(event.getPlayer(), input);
    }

    private void handleLegacyColorInput(Player player, String input) {
        // Splits on single spaces. "#FF8800" becomes <color:#FF8800>, and "#FF0000 #00FF00"
        // becomes <gradient:#FF0000:#00FF00>. A double space yields an empty part, which fails the
        // hex check.
        String[] parts = input.split(" ");

        if (parts.length == 1) {
            if (this.isValidHex(parts[0])) {
                if (!player.hasPermission("qchat.color.custom")) {
                    this.plugin.getMessageManager().send(player, "general.no-permission");
                    return;
                }
                String colorTag = "<color:" + parts[0] + ">";
                this.plugin.getDatabaseManager().setChatColor(player.getUniqueId(), colorTag);
                this.plugin.getMessageManager().send(player, "general.color-set");
            } else {
                this.plugin.getMessageManager().send(player, "general.invalid-format");
            }
        } else {
            // Permission is checked before any hex is validated, so a player without it gets
            // no-permission even for malformed input.
            if (!player.hasPermission("qchat.color.gradient")) {
                this.plugin.getMessageManager().send(player, "general.no-permission");
                return;
            }

            StringBuilder sb = new StringBuilder("<gradient");
            for (String part : parts) {
                // One bad part aborts the whole gradient, and nothing is stored.
                if (!this.isValidHex(part)) {
                    this.plugin.getMessageManager().send(player, "general.invalid-hex", "{hex}", part);
                    return;
                }
                sb.append(":").append(part);
            }
            sb.append(">");

            this.plugin.getDatabaseManager().setChatColor(player.getUniqueId(), sb.toString());
            this.plugin.getMessageManager().send(player, "general.color-set");
        }
    }

    /**
     * Accepts exactly "#" followed by six hex digits of either case; three-digit and eight-digit
     * forms are rejected.
     */
    private boolean isValidHex(String hex) {
        return Pattern.matches("^#([A-Fa-f0-9]{6})$", hex);
    }
}
