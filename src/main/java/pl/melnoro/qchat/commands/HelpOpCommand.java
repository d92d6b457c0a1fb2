package pl.melnoro.qchat.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;

/**
 * /helpop <message>: anyone may ask; the request goes in the helpop.format to every online holder
 * of qchat.staffchat and to the console. A sender who is not staff gets a confirmation instead.
 */
public class HelpOpCommand implements CommandExecutor {
    private final QChatPlugin plugin;

    public HelpOpCommand(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 1) {
            plugin.getMessageManager().send(sender, "general.invalid-args", "{usage}", "/" + label + " <message>");
            return true;
        }

        String message = String.join(" ", args);
        StaffChatCommand.sendToStaff(plugin, "helpop.format", sender, message);

        // Staff and the console already saw their own request above.
        if (sender instanceof Player && !sender.hasPermission("qchat.staffchat")) {
            plugin.getMessageManager().send(sender, "helpop.sent");
        }

        plugin.getLogManager().log("[HELPOP] " + sender.getName() + ": " + message);
        return true;
    }
}
