// Stand-in server (not Bukkit API): part of the plain host that runs a plugin for qChat's tests and console.
package org.bukkit.standin;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A player who is not online (or may never have joined); equal to another by UUID. */
public class StandInOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final UUID uuid;
    private final String name;

    public StandInOfflinePlayer(StandInServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public String getName() {
        Player online = getPlayer();
        if (online != null) {
            return online.getName();
        }
        StandInServer.PlayerRecord record = server.getRecord(uuid);
        return record != null ? record.name : name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(uuid);
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.getRecord(uuid) != null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof OfflinePlayer other && !(obj instanceof Player) && uuid.equals(other.getUniqueId());
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "StandInOfflinePlayer{name=" + getName() + ", uuid=" + uuid + "}";
    }
}
