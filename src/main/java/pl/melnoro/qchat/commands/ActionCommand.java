/*
 * Broadcasts an emote-style line to every player via the message manager's sendAll with the
 * "chat.me-format" template. Non-player senders are rejected and at least one argument is
 * required. All arguments are joined with single spaces into the message. While the plugin reports
 * chat locked, only holders of the admin permission can broadcast.
 */
package pl.melnoro.qchat.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;

public class ActionCommand implements CommandExecutor {
    private final QChatPlugin plugin;

    public ActionCommand(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, "general.player-only");
            return true;
        }

        if (args.length < 1) {
            plugin.getMessageManager().send(sender, "chat.me-usage");
            return true;
        }

        String message = String.join(" ", args);

        // The lock check runs after the usage check, so a call with no arguments gets the usage
        // hint even while chat is locked.
        if (plugin.isChatLocked() && !player.hasPermission("qchat.admin")) {
            plugin.getMessageManager().send(player, "chat.locked");
            return true;
        }

        plugin.getMessageManager().sendAll("chat.me-format", "{player}", player.getName(), "{message}", message);
        return true;
    }
}
