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
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff.hasPermission("qchat.staffchat")) {
                plugin.getMessageManager().send(staff, "staffchat.format",
                        "{player}", sender.getName(), "{message}", message);
            }
        }
        plugin.getMessageManager().send(Bukkit.getConsoleSender(), "staffchat.format",
                "{player}", sender.getName(), "{message}", message);

        plugin.getLogManager().log("[STAFF] " + sender.getName() + ": " + message);
        return true;
    }
}
