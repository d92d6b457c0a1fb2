// Stand-in for the Bukkit API: only the members qChat and adventure-platform-bukkit call.
package org.bukkit.boss;

public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
