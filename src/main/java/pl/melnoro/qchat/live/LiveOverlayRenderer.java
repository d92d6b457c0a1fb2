/*
 * Draws a live admin's message buffer in one of three styles, reading live.overlay-type from
 * config on every render call. The action bar and chat styles show only the last buffer entry. The
 * boss bar style keeps one BossBar per admin: it is created and shown on first use, then updated
 * in place with the latest message and a color picked from its top flag. Message text first passes
 * through a MiniMessage instance that knows only click, hover and insertion tags, so those tags
 * are stripped before display. The chat style then adds its own clickable moderation buttons.
 * cleanup and handleDisconnect hide the stored boss bars and drop them.
 */
package pl.melnoro.qchat.live;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.libs.kyori.adventure.audience.Audience;
import pl.melnoro.qchat.libs.kyori.adventure.bossbar.BossBar;
import pl.melnoro.qchat.libs.kyori.adventure.platform.bukkit.BukkitAudiences;
import pl.melnoro.qchat.libs.kyori.adventure.text.Component;
import pl.melnoro.qchat.libs.kyori.adventure.text.event.ClickEvent;
import pl.melnoro.qchat.libs.kyori.adventure.text.event.HoverEvent;
import pl.melnoro.qchat.libs.kyori.adventure.text.minimessage.MiniMessage;
import pl.melnoro.qchat.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import pl.melnoro.qchat.libs.kyori.adventure.text.minimessage.tag.standard.StandardTags;

public class LiveOverlayRenderer {

    private final QChatPlugin plugin;
    /**
     * One bar per admin UUID, shown once and reused after that; entries leave only through
     * handleDisconnect or cleanup.
     */
    private final Map<UUID, BossBar> bossBars = new ConcurrentHashMap<>();

    /**
     * Only these three tag types are registered, so stripTags removes click, hover and insertion
     * tags and leaves other tags, such as colors, in place.
     */
    private static final MiniMessage INTERACTIVE_TAGS = MiniMessage.builder()
            .tags(TagResolver.resolver(
                    StandardTags.clickEvent(),
                    StandardTags.hoverEvent(),
                    StandardTags.insertion()))
            .build();
    
    /**
     * Nested enum used by render, separate from the top-level OverlayType in this package.
     */
    public enum OverlayType {
        ACTIONBAR, BOSSBAR, CHAT
    }

    public LiveOverlayRenderer(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    public void render(Player admin, List<FlaggedMessage> messages) {
        String typeStr = plugin.getConfigManager().getConfig().getString("live.overlay-type", "ACTIONBAR");
        OverlayType type;
        try {
            // Matching ignores case, so "chat" selects CHAT, while an unknown name such as
            // "sidebar" falls back to ACTIONBAR. Catching Exception also covers a null string.
            type = OverlayType.valueOf(typeStr.toUpperCase());
        } catch (Exception e) {
            type = OverlayType.ACTIONBAR;
        }

        switch (type) {
            case ACTIONBAR -> renderActionBar(admin, messages);
            case BOSSBAR -> renderBossBar(admin, messages);
            case CHAT -> renderChat(admin, messages);
        }
    }

    private void renderActionBar(Player admin, List<FlaggedMessage> messages) {
        if (messages.isEmpty()) return;
        // The buffer is oldest-first, so the last element is the newest message.
        FlaggedMessage latest = messages.get(messages.size() - 1);
        Component component = plugin.getModernFormatter().parse(formatCompact(latest));
        plugin.getModernFormatter().getAudiences().player(admin).sendActionBar(component);
    }

    private void renderBossBar(Player admin, List<FlaggedMessage> messages) {
        BukkitAudiences audiences = plugin.getModernFormatter().getAudiences();
        // The creation lambda runs only for an admin without a bar, so the bar is shown once.
        // Later calls change only its name, color and progress.
        BossBar bar = bossBars.computeIfAbsent(admin.getUniqueId(), id -> {
            BossBar b = BossBar.bossBar(
                plugin.getMessageManager().getComponent("live.overlay-starting"),
                1.0f,
                BossBar.Color.YELLOW,
                BossBar.Overlay.PROGRESS
            );
            audiences.player(admin).showBossBar(b);
            return b;
        });
        // The bar already exists at this point, so an empty buffer still leaves a visible bar with
        // the waiting text and zero progress.
        if (messages.isEmpty()) {
            bar.name(plugin.getMessageManager().getComponent("live.overlay-waiting"));
            bar.progress(0.0f);
            return;
        }
        FlaggedMessage latest = messages.get(messages.size() - 1);
        bar.name(plugin.getModernFormatter().parse(formatCompact(latest)));
        ChatFlag highest = latest.getHighestPriorityFlag();
        // FILTER gives red, SPAM or FLOOD gives yellow, and any other flag, CAPS, MENTION and
        // CLEAN included, gives blue.
        if (highest == ChatFlag.FILTER) {
            bar.color(BossBar.Color.RED);
        } else if (highest == ChatFlag.SPAM || highest == ChatFlag.FLOOD) {
            bar.color(BossBar.Color.YELLOW);
        } else {
            bar.color(BossBar.Color.BLUE);
        }
        bar.progress(1.0f);
    }

    private void renderChat(Player admin, List<FlaggedMessage> messages) {
        if (messages.isEmpty()) return;
        FlaggedMessage latest = messages.get(messages.size() - 1);
        Audience audience = plugin.getModernFormatter().getAudiences().player(admin);

        audience.sendMessage(plugin.getMessageManager().getComponent("live.separator"));
        audience.sendMessage(buildClickableMessage(latest));
        audience.sendMessage(plugin.getMessageManager().getComponent("live.separator"));
    }

    private String formatCompact(FlaggedMessage msg) {
        String prefix = msg.getPrefix() != null ? msg.getPrefix() : "";
        // The trigger is the enum constant name of the top-priority flag, or CLEAN when no flag is
        // set.
        String trigger = msg.getHighestPriorityFlag().name();
        
        // Placeholders are passed as key, value pairs. The message has its click, hover and
        // insertion tags stripped before it is inserted.
        return plugin.getMessageManager().getMessage("live.format-compact", 
                "{prefix}", prefix,
                "{player}", msg.getPlayerName(),
                "{message}", stripInteractiveTags(msg.getHighlightedMessage()),
                "{trigger}", trigger);
    }

    private String stripInteractiveTags(String text) {
        // A null text comes back as null.
        return text == null ? null : INTERACTIVE_TAGS.stripTags(text);
    }

    private Component buildClickableMessage(FlaggedMessage msg) {
        String prefix = msg.getPrefix() != null ? msg.getPrefix() : "";
        String trigger = msg.getHighestPriorityFlag().name();
        
        Component header = plugin.getMessageManager().getComponent("live.format-chat", 
                "{prefix}", prefix,
                "{player}", msg.getPlayerName(),
                "{message}", stripInteractiveTags(msg.getHighlightedMessage()),
                "{trigger}", trigger);
        
        // Four buttons separated by two spaces: mute runs /qca mute with 3600 and a "Live mode"
        // reason, warn runs /qca warn, clear runs /qca clear, and TP runs /tp with the player
        // name. The TP label and hover are fixed strings with & color codes rather than message
        // keys.
        Component actions = Component.text("  ")
                .append(createActionButton(
                    plugin.getMessageManager().getMessage("live.action-mute"),
                    "/qca mute " + msg.getPlayerName() + " 3600 Live mode",
                    plugin.getMessageManager().getMessage("live.action-mute-hover")))
                .append(Component.text("  "))
                .append(createActionButton(
                    plugin.getMessageManager().getMessage("live.action-warn"),
                    "/qca warn " + msg.getPlayerName() + " Live mode",
                    plugin.getMessageManager().getMessage("live.action-warn-hover")))
                .append(Component.text("  "))
                .append(createActionButton(plugin.getMessageManager().getMessage("live.action-clear"),
                    "/qca clear", 
                    plugin.getMessageManager().getMessage("live.action-clear-hover")))
                .append(Component.text("  "))
                .append(createActionButton("&b[TP]",
                    "/tp " + msg.getPlayerName(),
                    "&eClick to teleport"));
        
        // Header and button row are joined by a newline into one component, sent as a single
        // message.
        return header.append(Component.newline()).append(actions);
    }

    /**
     * Label and hover text both go through the modern formatter; a click runs the command as the
     * player who clicks.
     */
    private Component createActionButton(String text, String command, String hover) {
        return plugin.getModernFormatter().parse(text)
                .hoverEvent(HoverEvent.showText(plugin.getModernFormatter().parse(hover)))
                .clickEvent(ClickEvent.runCommand(command));
    }

    public void cleanup() {
        // When the formatter is missing, this returns early and the bars stay in the map.
        if (plugin.getModernFormatter() == null) return;
        BukkitAudiences audiences = plugin.getModernFormatter().getAudiences();
        bossBars.forEach((uuid, bar) -> {
            // Bars of admins Bukkit cannot resolve are not hidden, but the map is still cleared
            // below.
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                audiences.player(p).hideBossBar(bar);
            }
        });
        bossBars.clear();
    }

    public void handleDisconnect(Player player) {
        // The early return comes before the removal, so without the formatter the bar entry is
        // kept.
        if (plugin.getModernFormatter() == null) return;
        // Admins who only used the action bar or chat style have no entry here, so bar is null for
        // them.
        BossBar bar = bossBars.remove(player.getUniqueId());
        if (bar != null) {
            plugin.getModernFormatter().getAudiences().player(player).hideBossBar(bar);
        }
    }
}
