// Stand-in for the Bukkit API: only the members qChat and adventure-platform-bukkit call.
package org.bukkit.block;


/** Only checked with instanceof by adventure-platform-bukkit; the stand-in has no blocks. */
public interface Block {
}
