/*
 * Each run measures used heap as a percentage of the maximum heap and broadcasts the
 * admin.lag-alert message, with TPS shown as N/A, when it exceeds the configured threshold.
 */
package pl.melnoro.qchat.tasks;

import org.bukkit.scheduler.BukkitRunnable;

import pl.melnoro.qchat.QChatPlugin;

public class StatsMonitorTask extends BukkitRunnable {
    
    private final QChatPlugin plugin;
    private final double memoryThreshold;

    public StatsMonitorTask(QChatPlugin plugin) {
        this.plugin = plugin;
        // Read once here, so a later config reload does not affect an already created task.
        this.memoryThreshold = plugin.getConfigManager().getConfig().getInt("stats-monitor.ram-threshold", 90);
    }

    @Override
    public void run() {
        // Pobieranie użycia RAM
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long allocatedMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = allocatedMemory - freeMemory;
        
        double usedPercent = (double) usedMemory / maxMemory * 100.0;

        // Strictly greater: 900 MB used of a 1000 MB maximum gives 90.0, which does not trigger at
        // threshold 90.
        if (usedPercent > memoryThreshold) {
            plugin.getModernFormatter().broadcast(
                plugin.getMessageManager().getMessage("admin.lag-alert",
                    "{ram}", String.format("%.2f", usedPercent),
                    "{tps}", "N/A")
            );
        }
    }
}
