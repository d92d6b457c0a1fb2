/*
 * Routes the friends command: with no arguments it opens the friends GUI, otherwise the
 * lower-cased first argument selects a subcommand that has both English and Polish aliases.
 * Invite, accept, deny and remove resolve the named player to a UUID and name and hand them to the
 * friend manager, which does the request and friendship work. List and online read friendship
 * dates from the friend manager and format the output here. Every path returns true, so the server
 * never prints the command's registered usage text.
 */
package pl.melnoro.qchat.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.util.TimeUtil;

public class FriendCommand implements CommandExecutor {
    private final QChatPlugin plugin;

    public FriendCommand(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, "general.player-only");
            return true;
        }

        if (args.length == 0) {
            plugin.getFriendsGUI().open(player);
            return true;
        }

        String sub = args[0].toLowerCase();
        switch (sub) {
            // Inviting needs the target online, because Bukkit.getPlayer looks up online players
            // only; inviting yourself is refused before the friend manager is called.
            case "invite", "add", "zapro\u015b", "dodaj" -> {
                if (args.length < 2) {
                    plugin.getMessageManager().send(player, "friends.usage");
                    return true;
                }
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    plugin.getMessageManager().send(player, "general.unknown-player", "{player}", args[1]);
                    return true;
                }
                if (target.equals(player)) {
                    plugin.getMessageManager().send(player, "friends.cannot-invite-self");
                    return true;
                }
                plugin.getFriendManager().sendRequest(player, target);
            }
            case "accept", "akceptuj" -> {
                if (args.length < 2) {
                    plugin.getMessageManager().send(player, "friends.usage");
                    return true;
                }
                // Accept and deny prefer an online player and otherwise fall back to Bukkit's
                // offline lookup by name, so a request from someone who has since logged off can
                // still be answered; the resolved name is passed on unchecked.
                Player senderPlayer = Bukkit.getPlayer(args[1]);
                UUID senderUuid;
                String senderName;
                if (senderPlayer != null) {
                    senderUuid = senderPlayer.getUniqueId();
                    senderName = senderPlayer.getName();
                } else {
                    OfflinePlayer offline = Bukkit.getOfflinePlayer(args[1]);
                    senderUuid = offline.getUniqueId();
                    senderName = offline.getName();
                }
                plugin.getFriendManager().acceptRequest(player, senderUuid, senderName);
            }
            case "deny", "odrzu\u0107" -> {
                if (args.length < 2) {
                    plugin.getMessageManager().send(player, "friends.usage");
                    return true;
                }
                Player denyTarget = Bukkit.getPlayer(args[1]);
                UUID denyUuid;
                String denyName;
                if (denyTarget != null) {
                    denyUuid = denyTarget.getUniqueId();
                    denyName = denyTarget.getName();
                } else {
                    OfflinePlayer offline = Bukkit.getOfflinePlayer(args[1]);
                    denyUuid = offline.getUniqueId();
                    denyName = offline.getName();
                }
                plugin.getFriendManager().denyRequest(player, denyUuid, denyName);
            }
            case "remove", "usu\u0144" -> {
                if (args.length < 2) {
                    plugin.getMessageManager().send(player, "friends.usage");
                    return true;
                }
                // Removal goes straight to the offline lookup by name, with no online lookup
                // first.
                OfflinePlayer removeTarget = Bukkit.getOfflinePlayer(args[1]);
                plugin.getFriendManager().removeFriend(player, removeTarget.getUniqueId(), removeTarget.getName());
            }
            case "list", "lista" -> showFriendsList(player);
            case "online" -> showOnlineFriends(player);
            // Unknown subcommands show the same usage message as a missing second argument.
            default -> plugin.getMessageManager().send(player, "friends.usage");
        }

        return true;
    }

    /**
     * Builds the full list by counting total and online friends and collecting online and offline
     * lines separately. It then sends a header with both counts, all online lines, all offline
     * lines and a footer, so online friends always come first. Order within each group follows the
     * map's iteration order.
     */
    private void showFriendsList(Player player) {
        Map<UUID, Long> friends = plugin.getFriendManager().getFriendsWithDates(player.getUniqueId());
        int total = friends.size();
        int online = 0;
        List<String> onlineLines = new ArrayList<>();
        List<String> offlineLines = new ArrayList<>();

        // The language setting defaults to "pl"; only the exact value "pl" selects the Polish
        // relative-time formatter, and any other value uses the default one.
        String lang = plugin.getConfig().getString("settings.language", "pl");

        for (Map.Entry<UUID, Long> entry : friends.entrySet()) {
            UUID friendUuid = entry.getKey();
            long since = entry.getValue();
            Player friend = Bukkit.getPlayer(friendUuid);
            String sinceStr = TimeUtil.formatSince(since);

            // Online entries show how long the friendship has lasted, while offline entries
            // instead show when the friend was last seen, read from the database with one lookup
            // per offline friend.
            if (friend != null) {
                online++;
                onlineLines.add(plugin.getMessageManager().getMessage("friends.list-entry-online", 
                    "{player}", friend.getName(),
                    "{since}", sinceStr));
            } else {
                OfflinePlayer offline = Bukkit.getOfflinePlayer(friendUuid);
                long lastSeen = plugin.getDatabaseManager().getLastSeen(friendUuid);
                String lastSeenStr = lang.equals("pl") ? 
                    TimeUtil.formatRelativePL(lastSeen) : 
                    TimeUtil.formatRelative(lastSeen);
                
                offlineLines.add(plugin.getMessageManager().getMessage("friends.list-entry-offline", 
                    "{player}", offline.getName() != null ? offline.getName() : "Unknown",
                    "{last_seen}", lastSeenStr));
            }
        }

        plugin.getModernFormatter().sendMessage(player, plugin.getMessageManager().getMessage("friends.list-header", 
            "{online}", String.valueOf(online),
            "{total}", String.valueOf(total)));
        
        for (String line : onlineLines) plugin.getModernFormatter().sendMessage(player, line);
        for (String line : offlineLines) plugin.getModernFormatter().sendMessage(player, line);
        
        plugin.getModernFormatter().sendMessage(player, plugin.getMessageManager().getMessage("friends.list-footer"));
    }

    /**
     * Lists only friends who are online right now. The header is sent before the loop, so with no
     * one online the player sees the header followed by the no-online message.
     */
    private void showOnlineFriends(Player player) {
        Map<UUID, Long> friends = plugin.getFriendManager().getFriendsWithDates(player.getUniqueId());
        int onlineCount = 0;
        
        plugin.getMessageManager().send(player, "friends.list-header-online");
        
        for (UUID friendUuid : friends.keySet()) {
            Player friend = Bukkit.getPlayer(friendUuid);
            if (friend != null) {
                onlineCount++;
                // The get cannot miss, because the key was taken from this same map's key set.
                String sinceStr = TimeUtil.formatSince(friends.get(friendUuid));
                plugin.getModernFormatter().sendMessage(player, plugin.getMessageManager().getMessage("friends.list-entry-online", 
                    "{player}", friend.getName(),
                    "{since}", sinceStr));
            }
        }
        
        if (onlineCount == 0) {
            plugin.getMessageManager().send(player, "friends.no-online");
        }
    }
}
