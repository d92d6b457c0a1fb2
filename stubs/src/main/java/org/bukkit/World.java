// Stand-in for the Bukkit API: only the members qChat and adventure-platform-bukkit call.
package org.bukkit;


public interface World {
    String getName();
    Location getSpawnLocation();
}
