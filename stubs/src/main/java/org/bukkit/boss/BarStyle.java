// Stand-in for the Bukkit API: only the members qChat and adventure-platform-bukkit call.
package org.bukkit.boss;

public enum BarStyle {
    SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20
}
