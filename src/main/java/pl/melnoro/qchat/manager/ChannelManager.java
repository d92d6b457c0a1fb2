/*
 * Keeps each player's chosen chat channel in memory and decides whether a viewer receives a
 * message sent in a given channel. Players never assigned a channel read as GLOBAL.
 */
package pl.melnoro.qchat.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;

public class ChannelManager {

    public enum ChatChannel {
        GLOBAL, LOCAL, STAFF
    }

    private final QChatPlugin plugin;
    private final Map<UUID, ChatChannel> playerChannels = new HashMap<>();

    public ChannelManager(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    public ChatChannel getChannel(UUID uuid) {
        return playerChannels.getOrDefault(uuid, ChatChannel.GLOBAL);
    }

    public void setPlayerChannel(Player player, ChatChannel channel) {
        playerChannels.put(player.getUniqueId(), channel);
    }

    public boolean shouldSee(Player viewer, Player sender, ChatChannel channel) {
        switch (channel) {
            case STAFF:
                return viewer.hasPermission("qchat.staffchat");
            case LOCAL:
                // Check if same world and distance
                if (viewer.getWorld() != sender.getWorld())
                    return false;
                double range = plugin.getConfigManager().getConfig().getDouble("channels.local-range", 100.0);
                // Comparing squared distance with the squared range avoids a square root: the
                // default range of 100 gives a limit of 10000.
                return viewer.getLocation().distanceSquared(sender.getLocation()) <= (range * range);
            case GLOBAL:
            default:
                return true;
        }
    }
}
