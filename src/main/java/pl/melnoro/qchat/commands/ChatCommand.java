package pl.melnoro.qchat.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.libs.kyori.adventure.text.Component;

/**
 * /chat clear clears only the sender's own chat window, by pushing the old lines out of view with
 * blank ones. Clearing everyone's chat is the admin command's job.
 */
public class ChatCommand implements CommandExecutor {
    /** More than the client keeps visible, even with a tall chat window. */
    private static final int BLANK_LINES = 100;

    private final QChatPlugin plugin;

    public ChatCommand(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, "general.player-only");
            return true;
        }

        if (args.length != 1 || !args[0].equalsIgnoreCase("clear")) {
            plugin.getMessageManager().send(player, "chat.clear-usage");
            return true;
        }

        for (int i = 0; i < BLANK_LINES; i++) {
            plugin.getMessageManager().send(player, Component.empty());
        }
        plugin.getMessageManager().send(player, "chat.clear-success");
        return true;
    }
}
