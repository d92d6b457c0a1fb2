// Stand-in for the Bukkit API: only the members qChat and adventure-platform-bukkit call.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
