// Stand-in for the Bukkit API: only the members qChat and adventure-platform-bukkit call.
package org.bukkit.scheduler;


public interface BukkitTask {
    int getTaskId();
    boolean isCancelled();
    void cancel();
}
