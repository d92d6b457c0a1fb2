// Stand-in for the Bukkit API: only the members qChat and adventure-platform-bukkit call.
package org.bukkit.permissions;

public interface Permissible {
    boolean isPermissionSet(String name);
    boolean hasPermission(String name);
    boolean isOp();
}
