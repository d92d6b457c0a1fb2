package pl.melnoro.qchat.commands;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

import pl.melnoro.qchat.QChatPlugin;

/**
 * /shadowban <player> toggles the shadowban flag in the database. The chat listener reads it: a
 * shadowbanned player's lines reach only that player and the staff. The target is not told.
 */
public class ShadowbanCommand implements CommandExecutor {
    private final QChatPlugin plugin;

    public ShadowbanCommand(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("qchat.admin")) {
            plugin.getMessageManager().send(sender, "general.no-permission");
            return true;
        }

        if (args.length < 1) {
            plugin.getMessageManager().send(sender, "shadowban.usage");
            return true;
        }

        // Works for offline players too, as long as they have played here before.
        OfflinePlayer target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            target = Bukkit.getOfflinePlayer(args[0]);
        }
        if (target == null || (!target.isOnline() && !target.hasPlayedBefore())) {
            plugin.getMessageManager().send(sender, "general.unknown-player", "{player}", args[0]);
            return true;
        }
        String targetName = target.getName() != null ? target.getName() : args[0];

        boolean shadowbanned = !plugin.getDatabaseManager().isShadowbanned(target.getUniqueId());
        plugin.getDatabaseManager().setShadowbanned(target.getUniqueId(), shadowbanned);
        plugin.getMessageManager().send(sender, shadowbanned ? "shadowban.enabled" : "shadowban.disabled",
                "{player}", targetName);

        plugin.getLogManager().log("[SHADOWBAN] " + sender.getName() + (shadowbanned ? " shadowbanned " : " lifted the shadowban of ") + targetName);
        return true;
    }
}
