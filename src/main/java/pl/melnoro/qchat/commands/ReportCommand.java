/*
 * Handles /report for any sender, console included, since only the sender's name is used. The
 * arguments are checked first, then the target is resolved as an online player or one who has
 * played here. Self-reports are refused by name. The report is then stored through the database
 * manager, confirmed to the sender, announced to staff and written to the log.
 */
package pl.melnoro.qchat.commands;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;

/**
 * /report <player> <reason...>: stores an open report in the database (listed by /qca reports)
 * and tells every online holder of qchat.admin or qchat.staffchat.
 */
public class ReportCommand implements CommandExecutor {
    private final QChatPlugin plugin;

    public ReportCommand(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 2) {
            plugin.getMessageManager().send(sender, "report.usage");
            return true;
        }

        // The reported player may have left already, but must have played here.
        OfflinePlayer target = Bukkit.getPlayer(args[0]);
        // Bukkit.getPlayer matches only online players, so the offline lookup runs just when that
        // fails.
        if (target == null) {
            target = Bukkit.getOfflinePlayer(args[0]);
        }
        // An unseen name is refused by the hasPlayedBefore test; an online player passes without
        // it.
        if (target == null || (!target.isOnline() && !target.hasPlayedBefore())) {
            plugin.getMessageManager().send(sender, "general.unknown-player", "{player}", args[0]);
            return true;
        }
        // An offline player object may have no name, and then the name as typed is used.
        String targetName = target.getName() != null ? target.getName() : args[0];

        // Compared by name ignoring case, so "Steve" reporting "steve" is refused.
        if (targetName.equalsIgnoreCase(sender.getName())) {
            plugin.getMessageManager().send(sender, "general.self-target");
            return true;
        }

        // The reason is every argument after the name, joined by single spaces: "/report Bob spam
        // links" gives "spam links".
        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        plugin.getDatabaseManager().addReport(sender.getName(), targetName, reason);
        plugin.getMessageManager().send(sender, "report.sent", "{target}", targetName);

        for (Player staff : Bukkit.getOnlinePlayers()) {
            // One check joins both permissions, so a player holding both still gets a single
            // notice.
            if (staff.hasPermission("qchat.admin") || staff.hasPermission("qchat.staffchat")) {
                plugin.getMessageManager().send(staff, "report.broadcast",
                        "{player}", sender.getName(), "{target}", targetName, "{reason}", reason);
            }
        }

        plugin.getLogManager().log("[REPORT] " + sender.getName() + " -> " + targetName + ": " + reason);
        return true;
    }
}
