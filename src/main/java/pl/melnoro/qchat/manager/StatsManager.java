/*
 * Counts chat messages per player UUID and reports server TPS and memory use. Counters live in a
 * concurrent map of atomic integers, so counts can be updated from several threads. TPS comes from
 * a getTPS method found on Bukkit by reflection, looked up once per class load through static
 * fields; 20.0 is reported when it is absent or fails.
 */
package pl.melnoro.qchat.manager;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;

import pl.melnoro.qchat.QChatPlugin;

public class StatsManager {

    private final Map<UUID, AtomicInteger> messageCounts = new ConcurrentHashMap<>();

    // Zabezpieczenie reflection dla Bukkit#getTPS() na Paper
    private static Method getTpsMethod;
    private static boolean checkedForPaper = false;

    public StatsManager(QChatPlugin plugin) {
        // The static flag makes only the first instance do the lookup; later instances reuse the
        // stored result.
        if (!checkedForPaper) {
            try {
                getTpsMethod = Bukkit.class.getMethod("getTPS");
                checkedForPaper = true;
            } catch (NoSuchMethodException e) {
                getTpsMethod = null;
                checkedForPaper = true;
            }
        }
    }

    public void addMessage(UUID uuid) {
        // computeIfAbsent creates the counter atomically the first time, so concurrent first
        // messages from one player are not lost.
        messageCounts.computeIfAbsent(uuid, k -> new AtomicInteger(0)).incrementAndGet();
    }

    public int getMessageCount(UUID uuid) {
        AtomicInteger count = messageCounts.get(uuid);
        return count != null ? count.get() : 0;
    }

    public double getTps() {
        if (getTpsMethod != null) {
            try {
                double[] tps = (double[]) getTpsMethod.invoke(null);
                return tps[0]; // Zwraca TPS w ciągu ostatniej minuty
            } catch (Exception ignored) {
                // Any failure in the reflective call also reports 20.0.
                return 20.0;
            }
        }
        return 20.0; // Spigot nie wspiera natywnie z API
    }

    public double getRamUsage() {
        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        long used = total - free;
        // Used heap as a share of the maximum heap, for example 512 MB used of 2048 MB gives 25.0.
        return (double) used / max * 100.0;
    }
}
