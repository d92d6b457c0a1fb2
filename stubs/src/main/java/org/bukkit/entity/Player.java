// Stand-in for the Bukkit API: only the members qChat and adventure-platform-bukkit call.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;

/**
 * Declares Bukkit's player calls with no bodies, while Bukkit's own Player interface declares many
 * more.
 */
public interface Player extends HumanEntity, OfflinePlayer {
    String getDisplayName();
    void setDisplayName(String name);
    InetSocketAddress getAddress();
    void kickPlayer(String message);
    boolean performCommand(String command);
    void chat(String message);
    String getLocale();
    void playSound(Location location, Sound sound, float volume, float pitch);
    void playSound(Location location, String sound, float volume, float pitch);
    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);
    void stopSound(String sound);
    void stopSound(String sound, SoundCategory category);
    void stopAllSounds();
    void setPlayerListHeader(String header);
    void setPlayerListFooter(String footer);
    void setPlayerListHeaderFooter(String header, String footer);
}
