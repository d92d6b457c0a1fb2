package pl.melnoro.qchat.commands;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;

/**
 * /sc <message>: sent in the staffchat.format to every online holder of qchat.staffchat (the
 * permission of the STAFF channel) and to the console. Only those holders may send it.
 */
public class StaffChatCommand implements CommandExecutor {
    private final QChatPlugin plugin;

    public StaffChatCommand(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("qchat.staffchat")) {
            plugin.getMessageManager().send(sender, "general.no-permission");
            return true;
        }

        if (args.length < 1) {
            plugin.getMessageManager().send(sender, "general.invalid-args", "{usage}", "/" + label + " <message>");
            return true;
        }

        String message = String.join(" ", args);
        sendToStaff(plugin, "staffchat.format", sender, message);

        plugin.getLogManager().log("[STAFF] " + sender.getName() + ": " + message);
        return true;
    }

    /**
     * Sends the format key, filled with the sender's name and the message, to every holder of
     * qchat.staffchat and to the console.
     */
    static void sendToStaff(QChatPlugin plugin, String key, CommandSender sender, String message) {
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff.hasPermission("qchat.staffchat")) {
                plugin.getMessageManager().send(staff, key, "{player}", sender.getName(), "{message}", message);
            }
        }
        plugin.getMessageManager().send(Bukkit.getConsoleSender(), key, "{player}", sender.getName(), "{message}", message);
    }
}
