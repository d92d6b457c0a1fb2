// Stand-in for the Bukkit API: only the members qChat and adventure-platform-bukkit call.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.standin.StandInPluginManager;

/**
 * Each event type has one, as Bukkit's convention asks (static getHandlerList()). The stand-in keeps
 * the registrations themselves in its plugin manager, which runs them in priority order.
 */
public class HandlerList {
    public static void unregisterAll(Listener listener) {
        if (Bukkit.getServer() != null && Bukkit.getPluginManager() instanceof StandInPluginManager manager) {
            manager.unregisterAll(listener);
        }
    }
}
