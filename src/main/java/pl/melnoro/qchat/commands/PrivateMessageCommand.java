package pl.melnoro.qchat.commands;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;

/**
 * One executor for /msg, /reply and /ignore, chosen by the registered command name, so aliases
 * reach the same branch. The work itself (ignore checks, filter, delivery, spy, reply target) is
 * done by the private message manager.
 */
public class PrivateMessageCommand implements CommandExecutor {
    private final QChatPlugin plugin;

    public PrivateMessageCommand(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, "general.player-only");
            return true;
        }

        switch (command.getName().toLowerCase()) {
            case "reply" -> handleReply(player, label, args);
            case "ignore" -> handleIgnore(player, label, args);
            default -> handleMessage(player, label, args);
        }
        return true;
    }

    private void handleMessage(Player player, String label, String[] args) {
        if (args.length < 2) {
            plugin.getMessageManager().send(player, "general.invalid-args", "{usage}", "/" + label + " <player> <message>");
            return;
        }

        // Only online players can receive a private message.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            plugin.getMessageManager().send(player, "general.unknown-player", "{player}", args[0]);
            return;
        }
        if (target.equals(player)) {
            plugin.getMessageManager().send(player, "general.self-target");
            return;
        }

        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        plugin.getPrivateMessageManager().sendPrivateMessage(player, target, message);
    }

    private void handleReply(Player player, String label, String[] args) {
        if (args.length < 1) {
            plugin.getMessageManager().send(player, "general.invalid-args", "{usage}", "/" + label + " <message>");
            return;
        }
        // The manager keeps the last partner of both sides of every message and refuses a reply
        // when there is none or when that player has left.
        plugin.getPrivateMessageManager().reply(player, String.join(" ", args));
    }

    private void handleIgnore(Player player, String label, String[] args) {
        if (args.length < 1) {
            plugin.getMessageManager().send(player, "general.invalid-args", "{usage}", "/" + label + " <player>|clear");
            return;
        }

        if (args[0].equalsIgnoreCase("clear")) {
            plugin.getPrivateMessageManager().clearIgnores(player);
            return;
        }

        if (args[0].equalsIgnoreCase(player.getName())) {
            plugin.getMessageManager().send(player, "general.self-target");
            return;
        }
        // Toggles: a second call for the same player removes the ignore. Unknown or offline names
        // are answered by the manager.
        plugin.getPrivateMessageManager().toggleIgnore(player, args[0]);
    }
}
