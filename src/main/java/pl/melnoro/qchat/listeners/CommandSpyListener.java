/*
 * Mirrors every command that is not cancelled to the online players in the live-mode spy set,
 * except the player who issued it.
 */
package pl.melnoro.qchat.listeners;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.libs.kyori.adventure.text.Component;
import pl.melnoro.qchat.libs.kyori.adventure.text.format.NamedTextColor;

public class CommandSpyListener implements Listener {
    private final QChatPlugin plugin;

    public CommandSpyListener(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // This handler does not set ignoreCancelled, so the check is explicit, and it sees only
        // cancellations made by handlers that ran before it.
        if (event.isCancelled()) return;
        // Leaves early so the component is not built when nobody is spying.
        if (plugin.getLiveModeManager().getSpyAdmins().isEmpty()) return;

        String prefix = "&7[Spy] &f" + event.getPlayer().getName() + ": ";
        // The command is appended as plain text, so any formatting codes typed in it are shown as
        // written and not parsed.
        Component component = plugin.getModernFormatter().parse(prefix)
                .append(Component.text(event.getMessage(), NamedTextColor.AQUA));

        for (UUID uuid : plugin.getLiveModeManager().getSpyAdmins()) {
            Player admin = Bukkit.getPlayer(uuid);
            if (admin != null && admin.isOnline() && !admin.getUniqueId().equals(event.getPlayer().getUniqueId())) {
                plugin.getModernFormatter().getAudiences().player(admin).sendMessage(component);
            }
        }
    }
}
