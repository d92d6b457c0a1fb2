/*
 * Shows chat statistics. The serverstats command gives admins memory and online-player figures.
 * Any other command registered to this executor gives the message count stored for one player.
 */
package pl.melnoro.qchat.commands;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

import pl.melnoro.qchat.QChatPlugin;

public class StatsCommand implements CommandExecutor {
    private final QChatPlugin plugin;

    public StatsCommand(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Uses the registered command name rather than the label, so any alias of serverstats also
        // lands here.
        if (command.getName().equalsIgnoreCase("serverstats")) {
            if (!sender.hasPermission("qchat.admin")) {
                plugin.getMessageManager().send(sender, "general.no-permission");
                return true;
            }
            showServerStats(sender);
            return true;
        }

        if (args.length < 1) {
            plugin.getMessageManager().send(sender, "stats.usage");
            return true;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // A player who has never joined and is not online is rejected before the stats lookup.
        if (target == null || (!target.hasPlayedBefore() && !target.isOnline())) {
            plugin.getMessageManager().send(sender, "general.unknown-player");
            return true;
        }

        long count = plugin.getStatsManager().getMessageCount(target.getUniqueId());
        plugin.getMessageManager().send(sender, "stats.header");
        plugin.getMessageManager().send(sender, "stats.player-stats", "{player}", target.getName());
        plugin.getMessageManager().send(sender, "stats.messages-sent", "{count}", String.valueOf(count));
        plugin.getMessageManager().send(sender, "stats.footer");

        return true;
    }

    /**
     * Memory figures come from the JVM runtime and are shown in whole mebibytes.
     */
    private void showServerStats(CommandSender sender) {
        // Memory
        Runtime runtime = Runtime.getRuntime();
        // Each value is divided by 1024 twice with integer division, so it is rounded down to
        // whole MiB.
        long maxMemory = runtime.maxMemory() / 1024 / 1024;
        long allocatedMemory = runtime.totalMemory() / 1024 / 1024;
        long freeMemory = runtime.freeMemory() / 1024 / 1024;

        plugin.getMessageManager().send(sender, "stats.header");
        plugin.getMessageManager().send(sender, "stats.server-header");

        // Used memory is allocated minus free. For example, 512 MiB allocated with 200 free shows
        // 312. The total shown is the maximum heap, not the amount allocated now.
        plugin.getMessageManager().send(sender, "stats.server-memory",
                "{used}", String.valueOf(allocatedMemory - freeMemory),
                "{total}", String.valueOf(maxMemory));

        plugin.getMessageManager().send(sender, "stats.server-online",
                "{online}", String.valueOf(Bukkit.getOnlinePlayers().size()));

        plugin.getMessageManager().send(sender, "stats.footer");
    }
}
