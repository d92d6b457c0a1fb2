/*
 * Handles friend requests and friendships between players, with the database manager holding the
 * records. isFriend and hasRequest query it, and every send, accept, deny and removal writes to it
 * before messaging the players involved. incomingRequests keeps pending requests per receiver in
 * memory, but the checks here read the database. sendRequest routes a crossing request into
 * acceptRequest, so two players who request each other become friends without a separate accept.
 */
package pl.melnoro.qchat.manager;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;

public class FriendManager {

    private final QChatPlugin plugin;
    // Incoming requests: Receiver -> Set<Sender>
    private final Map<UUID, Set<UUID>> incomingRequests = new ConcurrentHashMap<>();

    public FriendManager(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks run in order: already friends, then a duplicate request in the same direction, then a
     * request in the opposite direction. Only when none applies is a new request stored and both
     * players told.
     */
    public void sendRequest(Player sender, Player receiver) {
        if (isFriend(sender.getUniqueId(), receiver.getUniqueId())) {
            plugin.getMessageManager().send(sender, "friends.already-friends",
                    "{player}", receiver.getName());
            return;
        }

        if (hasRequest(sender.getUniqueId(), receiver.getUniqueId())) {
            plugin.getMessageManager().send(sender, "friends.request-already-sent");
            return;
        }

        if (hasRequest(receiver.getUniqueId(), sender.getUniqueId())) {
            // They already requested us? Auto-accept
            acceptRequest(sender, receiver.getUniqueId(), receiver.getName());
            return;
        }

        plugin.getDatabaseManager().sendFriendRequest(sender.getUniqueId(), receiver.getUniqueId());
        // A concurrent key set lets each request set be changed from several threads, like the
        // ConcurrentHashMap that holds it.
        Set<UUID> requests = incomingRequests.computeIfAbsent(receiver.getUniqueId(),
                k -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
        requests.add(sender.getUniqueId());

        plugin.getMessageManager().send(sender, "friends.request-sent", "{player}", receiver.getName());
        plugin.getMessageManager().send(receiver, "friends.request-received",
                "{player}", sender.getName());
    }

    /**
     * senderName is passed in because the sender may be offline; they are notified only if
     * Bukkit.getPlayer finds them online.
     */
    public void acceptRequest(Player receiver, UUID senderUuid, String senderName) {
        if (!hasRequest(senderUuid, receiver.getUniqueId())) {
            plugin.getMessageManager().send(receiver, "friends.no-request");
            return;
        }

        // The friendship is written before the request is removed; the in-memory set is then
        // trimmed if that receiver has one.
        plugin.getDatabaseManager().addFriend(senderUuid, receiver.getUniqueId());
        plugin.getDatabaseManager().removeFriendRequest(senderUuid, receiver.getUniqueId());

        Set<UUID> requests = incomingRequests.get(receiver.getUniqueId());
        if (requests != null)
            requests.remove(senderUuid);

        plugin.getMessageManager().send(receiver, "friends.accepted-receiver", "{player}", senderName);

        Player sender = Bukkit.getPlayer(senderUuid);
        if (sender != null) {
            plugin.getMessageManager().send(sender, "friends.accepted-sender",
                    "{player}", receiver.getName());
        }
    }

    /**
     * Only the receiver is told of a denial; the sender gets no message.
     */
    public void denyRequest(Player receiver, UUID senderUuid, String senderName) {
        if (!hasRequest(senderUuid, receiver.getUniqueId())) {
            plugin.getMessageManager().send(receiver, "friends.no-request");
            return;
        }

        plugin.getDatabaseManager().removeFriendRequest(senderUuid, receiver.getUniqueId());
        Set<UUID> requests = incomingRequests.get(receiver.getUniqueId());
        if (requests != null)
            requests.remove(senderUuid);

        plugin.getMessageManager().send(receiver, "friends.denied-receiver", "{player}", senderName);
    }

    public void removeFriend(Player player, UUID friendUuid, String friendName) {
        if (!isFriend(player.getUniqueId(), friendUuid)) {
            plugin.getMessageManager().send(player, "friends.not-friends");
            return;
        }
        // The friend is told of the removal only if they are online.
        plugin.getDatabaseManager().removeFriend(player.getUniqueId(), friendUuid);

        plugin.getMessageManager().send(player, "friends.removed", "{player}", friendName);
        Player friend = Bukkit.getPlayer(friendUuid);
        if (friend != null) {
            plugin.getMessageManager().send(friend, "friends.removed-by", "{player}", player.getName());
        }
    }

    public boolean isFriend(UUID u1, UUID u2) {
        return plugin.getDatabaseManager().isFriend(u1, u2);
    }

    public boolean hasRequest(UUID sender, UUID receiver) {
        return plugin.getDatabaseManager().hasFriendRequest(sender, receiver);
    }

    // Return map of friend UUID -> date added (long)
    public Map<UUID, Long> getFriendsWithDates(UUID uuid) {
        return plugin.getDatabaseManager().getFriendsWithDates(uuid);
    }
}
