// Stand-in for the Bukkit API: only the members qChat and adventure-platform-bukkit call.
package org.bukkit.entity;

/** Only named by adventure-platform-bukkit's CraftBukkit-only boss bar, which is never active here. */
public interface Wither extends LivingEntity {
}
