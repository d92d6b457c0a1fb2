/*
 * Keeps every group chat in memory, keyed by lower-cased name, after loading it from the groups,
 * group_members and group_requests tables when the manager is built. Each public change first
 * updates the GroupChat object and then writes the matching row, so memory stays changed even when
 * no connection is available. Adding, removing and re-ranking members also broadcasts a message to
 * the group's online members. sendGroupMessage sends a chat line through the live-mode hook, the
 * word filter, the formatter and the rank lookup before that broadcast. Per-player auto-group
 * choices live only in memory.
 */
package pl.melnoro.qchat.manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.libs.kyori.adventure.text.Component;
import pl.melnoro.qchat.util.SmartFilter;

public class GroupManager {

    private final QChatPlugin plugin;
    /**
     * Keys are lower-cased, so getGroup, createGroup and deleteGroup ignore case; a group named
     * "Builders" is stored under "builders" and keeps its original spelling in GroupChat.
     */
    private final Map<String, GroupChat> groups = new ConcurrentHashMap<>();
    /**
     * Holds the group name exactly as passed to setAutoGroup, without lower-casing. It is never
     * read from or written to the database here, so it starts empty each time the manager is
     * built.
     */
    private final Map<UUID, String> playerAutoGroups = new ConcurrentHashMap<>();

    public GroupManager(QChatPlugin plugin) {
        this.plugin = plugin;
        // The map is filled before the constructor returns. With no connection it stays empty.
        loadGroups();
    }

    /**
     * One query reads all groups, then each group runs two more queries for its members and
     * requests. A bad row is logged and skipped while the loop goes on. An SQLException ends the
     * load and keeps the groups already put.
     */
    private void loadGroups() {
        Connection conn = plugin.getDatabaseManager().getConnection();
        if (conn == null) return;
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM groups")) {
            while (rs.next()) {
                try {
                    int id = rs.getInt("id");
                    String name = rs.getString("name");
                    String displayName = rs.getString("display_name");
                    String creatorUuidStr = rs.getString("creator_uuid");
                    // This check gives a specific warning. Without it, the empty string would fall
                    // through to UUID.fromString and land in the generic invalid-UUID catch below.
                    if (creatorUuidStr == null || creatorUuidStr.isEmpty()) {
                        plugin.getLogger().warning("Skipping group '" + name + "': missing creator UUID");
                        continue;
                    }
                    UUID creator = UUID.fromString(creatorUuidStr);

                    GroupChat group = new GroupChat(id, name, displayName, creator);
                    group.setDescription(rs.getString("description"));
                    group.setIconMaterial(rs.getString("icon_material"));
                    group.setPrivacy(rs.getString("privacy"));
                    group.setCreatedAt(rs.getLong("created_at"));

                    // Members and requests are filled in before the group is put in the map, so no
                    // caller sees a half-loaded group.
                    loadMembers(group);
                    loadRequests(group);

                    groups.put(name.toLowerCase(), group);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Skipping group with invalid UUID: " + e.getMessage());
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to load groups from database: " + e.getMessage());
        }
    }

    private void loadMembers(GroupChat group) {
        Connection conn = plugin.getDatabaseManager().getConnection();
        if (conn == null) return;
        try (PreparedStatement pstmt = conn.prepareStatement(
                "SELECT player_uuid, is_admin, rank FROM group_members WHERE group_id = ?")) {
            pstmt.setInt(1, group.getId());
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    UUID uuid = UUID.fromString(rs.getString("player_uuid"));
                    String rankStr = rs.getString("rank");
                    // Rank resolution starts from MEMBER, and a non-null rank column wins. The
                    // is_admin flag is consulted only when rank is NULL, where true maps to ADMIN.
                    // An unknown name such as "OWNER" makes valueOf throw, and the empty catch
                    // keeps MEMBER.
                    GroupChat.GroupRank rank = GroupChat.GroupRank.MEMBER;

                    try {
                        if (rankStr != null) {
                            rank = GroupChat.GroupRank.valueOf(rankStr);
                        } else if (rs.getBoolean("is_admin")) {
                            rank = GroupChat.GroupRank.ADMIN;
                        }
                    } catch (IllegalArgumentException ignored) {}

                    group.addMember(uuid, rank);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void loadRequests(GroupChat group) {
        Connection conn = plugin.getDatabaseManager().getConnection();
        if (conn == null) return;
        try (PreparedStatement pstmt = conn.prepareStatement("SELECT player_uuid FROM group_requests WHERE group_id = ?")) {
            pstmt.setInt(1, group.getId());
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    group.getPendingRequests().add(UUID.fromString(rs.getString("player_uuid")));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the name is taken (case-insensitively), when there is no connection, when
     * the insert throws or when no key comes back. The default display name wraps the name in
     * brackets, for example "Chat" becomes "[Chat]". The group enters the map only after the
     * database hands back its generated id.
     */
    public GroupChat createGroup(String name, Player creator) {
        if (groups.containsKey(name.toLowerCase())) return null;
        Connection conn = plugin.getDatabaseManager().getConnection();
        if (conn == null) return null;
        long now = System.currentTimeMillis();

        try (PreparedStatement pstmt = conn.prepareStatement(
                "INSERT INTO groups (name, display_name, creator_uuid, created_at) VALUES (?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setString(1, name);
            pstmt.setString(2, "[" + name + "]");
            pstmt.setString(3, creator.getUniqueId().toString());
            pstmt.setLong(4, now);
            pstmt.executeUpdate();

            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                if (rs.next()) {
                    int id = rs.getInt(1);
                    GroupChat group = new GroupChat(id, name, "[" + name + "]", creator.getUniqueId());
                    group.setCreatedAt(now);
                    // The creator is stored as LEADER both in memory and, through addMemberToDB,
                    // in group_members with is_admin true.
                    group.addMember(creator.getUniqueId(), GroupChat.GroupRank.LEADER);

                    addMemberToDB(id, creator.getUniqueId(), GroupChat.GroupRank.LEADER.name());
                    groups.put(name.toLowerCase(), group);
                    return group;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The is_admin column is derived from the rank: true for ADMIN or LEADER, false otherwise.
     * INSERT OR IGNORE leaves an existing row for the same player and group unchanged, including
     * its rank.
     */
    private void addMemberToDB(int groupId, UUID uuid, String rank) {
        Connection conn = plugin.getDatabaseManager().getConnection();
        if (conn == null) return;
        try (PreparedStatement pstmt = conn.prepareStatement(
                "INSERT OR IGNORE INTO group_members (group_id, player_uuid, is_admin, rank) VALUES (?, ?, ?, ?)")) {
            pstmt.setInt(1, groupId);
            pstmt.setString(2, uuid.toString());
            pstmt.setBoolean(3, rank.equals("ADMIN") || rank.equals("LEADER"));
            pstmt.setString(4, rank);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public GroupChat getGroup(String name) {
        return groups.get(name.toLowerCase());
    }

    /**
     * Returns the live map itself, so callers see later changes and can modify it.
     */
    public Map<String, GroupChat> getGroups() { return groups; }

    /**
     * The member is added before the broadcast, so the new member also receives the member-added
     * message if online. The adder must be non-null because its name is read.
     */
    public void addMember(GroupChat group, OfflinePlayer player, Player adder) {
        group.addMember(player.getUniqueId(), GroupChat.GroupRank.MEMBER);
        addMemberToDB(group.getId(), player.getUniqueId(), GroupChat.GroupRank.MEMBER.name());
        broadcastToGroup(group, plugin.getMessageManager().getComponent("groups.member-added",
                "{player}", player.getName(), "{group}", group.getName(), "{adder}", adder.getName()));
    }

    /**
     * The member is removed and re-added in memory to replace the rank. In the database only an
     * existing group_members row is updated; with no row, nothing is stored. An offline target is
     * named by its UUID string in the broadcast.
     */
    public void setRank(GroupChat group, UUID target, GroupChat.GroupRank rank) {
        group.removeMember(target);
        group.addMember(target, rank);
        updateMemberRankInDB(group.getId(), target, rank.name());

        Player p = Bukkit.getPlayer(target);
        String name = p != null ? p.getName() : target.toString();

        broadcastToGroup(group, plugin.getMessageManager().getComponent("groups.rank-changed",
                "{player}", name, "{rank}", rank.name()));
    }

    private void updateMemberRankInDB(int groupId, UUID uuid, String rank) {
        Connection conn = plugin.getDatabaseManager().getConnection();
        if (conn == null) return;
        try (PreparedStatement pstmt = conn.prepareStatement(
                "UPDATE group_members SET rank = ?, is_admin = ? WHERE group_id = ? AND player_uuid = ?")) {
            pstmt.setString(1, rank);
            pstmt.setBoolean(2, rank.equals("ADMIN") || rank.equals("LEADER"));
            pstmt.setInt(3, groupId);
            pstmt.setString(4, uuid.toString());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void removeMember(GroupChat group, OfflinePlayer player) {
        // Removal happens before the broadcast, so the player who left is no longer in the member
        // list and does not receive the member-left message.
        group.removeMember(player.getUniqueId());
        removeMemberFromDB(group.getId(), player.getUniqueId());
        broadcastToGroup(group, plugin.getMessageManager().getComponent("groups.member-left", "{player}", player.getName()));
    }

    private void removeMemberFromDB(int groupId, UUID uuid) {
        Connection conn = plugin.getDatabaseManager().getConnection();
        if (conn == null) return;
        try (PreparedStatement pstmt = conn.prepareStatement("DELETE FROM group_members WHERE group_id = ? AND player_uuid = ?")) {
            pstmt.setInt(1, groupId);
            pstmt.setString(2, uuid.toString());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The style string becomes the display name, which fills {group} in the groups.format chat
     * line.
     */
    public void setStyle(GroupChat group, String style) {
        group.setDisplayName(style);
        updateStyleInDB(group);
    }

    private void updateStyleInDB(GroupChat group) {
        Connection conn = plugin.getDatabaseManager().getConnection();
        if (conn == null) return;
        try (PreparedStatement pstmt = conn.prepareStatement("UPDATE groups SET display_name = ? WHERE id = ?")) {
            pstmt.setString(1, group.getDisplayName());
            pstmt.setInt(2, group.getId());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void setDescription(GroupChat group, String desc) {
        group.setDescription(desc);
        updateGroupFieldInDB(group.getId(), "description", desc);
    }

    public void setPrivacy(GroupChat group, String privacy) {
        group.setPrivacy(privacy);
        updateGroupFieldInDB(group.getId(), "privacy", privacy);
    }

    public void setIcon(GroupChat group, String icon) {
        group.setIconMaterial(icon);
        updateGroupFieldInDB(group.getId(), "icon_material", icon);
    }

    /**
     * Only the value is bound as a parameter. The column name is placed into the SQL text, and the
     * callers here pass description, privacy or icon_material.
     */
    private void updateGroupFieldInDB(int groupId, String field, String value) {
        Connection conn = plugin.getDatabaseManager().getConnection();
        if (conn == null) return;
        try (PreparedStatement pstmt = conn.prepareStatement("UPDATE groups SET " + field + " = ? WHERE id = ?")) {
            pstmt.setString(1, value);
            pstmt.setInt(2, groupId);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The request is added in memory first. With no connection it is not persisted and is lost on
     * the next load. INSERT OR IGNORE keeps the first timestamp if the same request is sent twice.
     */
    public void addJoinRequest(GroupChat group, UUID uuid) {
        group.getPendingRequests().add(uuid);
        Connection conn = plugin.getDatabaseManager().getConnection();
        if (conn == null) return;
        try (PreparedStatement pstmt = conn.prepareStatement(
                "INSERT OR IGNORE INTO group_requests (group_id, player_uuid, timestamp) VALUES (?, ?, ?)")) {
            pstmt.setInt(1, group.getId());
            pstmt.setString(2, uuid.toString());
            pstmt.setLong(3, System.currentTimeMillis());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void removeJoinRequest(GroupChat group, UUID uuid) {
        group.getPendingRequests().remove(uuid);
        Connection conn = plugin.getDatabaseManager().getConnection();
        if (conn == null) return;
        try (PreparedStatement pstmt = conn.prepareStatement("DELETE FROM group_requests WHERE group_id = ? AND player_uuid = ?")) {
            pstmt.setInt(1, group.getId());
            pstmt.setString(2, uuid.toString());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the same bracketed default that createGroup assigns.
     */
    public void resetStyle(GroupChat group) {
        group.setDisplayName("[" + group.getName() + "]");
        updateStyleInDB(group);
    }

    public void broadcastToGroup(GroupChat group, Component component) {
        // Only members who are online receive the component; offline members are skipped without
        // any queueing.
        for (UUID uuid : group.getMembers()) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) {
                plugin.getModernFormatter().getAudiences().player(p).sendMessage(component);
            }
        }
    }

    /**
     * Parses the legacy-formatted string into a component, then uses the component overload.
     */
    public void broadcastToGroup(GroupChat group, String legacyMessage) {
        broadcastToGroup(group, plugin.getModernFormatter().parse(legacyMessage));
    }

    public void sendGroupMessage(Player sender, GroupChat group, String message) {
        // The live-mode hook receives the raw message before filtering, so it sees messages that
        // the filter goes on to block.
        if (plugin.getLiveModeManager() != null) {
            plugin.getLiveModeManager().processMessage(sender.getUniqueId(), sender.getName(), message, group.getDisplayName());
        }

        // Filtering runs only when filters.enabled is true and the sender lacks
        // qchat.filter.bypass. BLOCK sends chat.bad-word and stops. CENSOR swaps in the filtered
        // text. Any other action leaves the message as it is.
        if (plugin.getConfigManager().getConfig().getBoolean("filters.enabled") && !sender.hasPermission("qchat.filter.bypass")) {
            SmartFilter.FilterResult result = plugin.getSmartFilter().check(message);
            if (result.isFlagged() && result.getRule() != null) {
                SmartFilter.FilterAction action = result.getRule().getAction();
                if (action == SmartFilter.FilterAction.BLOCK) {
                    plugin.getMessageManager().send(sender, "chat.bad-word");
                    return;
                } else if (action == SmartFilter.FilterAction.CENSOR) {
                    message = result.getMessage();
                }
            }
        }

        String formattedMsg = plugin.getModernFormatter().formatWithPermissions(sender, message);

        GroupChat.GroupRank rank = group.getRank(sender.getUniqueId());
        // A sender with no rank in this group is shown with the groups.rank-member label.
        String rankKey = rank != null ? rank.getKey() : "groups.rank-member";
        String rankName = plugin.getMessageManager().getMessage(rankKey);

        Component finalComp = plugin.getMessageManager().getComponent("groups.format",
                "{group}", group.getDisplayName(),
                "{rank}", rankName,
                "{player}", sender.getName(),
                "{message}", formattedMsg);

        broadcastToGroup(group, finalComp);
    }

    /**
     * Passing null clears the player's entry instead of storing null.
     */
    public void setAutoGroup(UUID uuid, String groupName) {
        if (groupName == null) playerAutoGroups.remove(uuid);
        else playerAutoGroups.put(uuid, groupName);
    }

    public String getAutoGroup(UUID uuid) {
        return playerAutoGroups.get(uuid);
    }

    /**
     * Scans every group on each call, so the cost grows with the number of groups.
     */
    public List<GroupChat> getPlayerGroups(UUID uuid) {
        List<GroupChat> result = new ArrayList<>();
        for (GroupChat group : groups.values()) {
            if (group.isMember(uuid)) {
                result.add(group);
            }
        }
        return result;
    }

    /**
     * Leaders and admins can manage; plain members cannot.
     */
    public boolean canManage(GroupChat group, UUID uuid) {
        return group.isLeader(uuid) || group.isAdmin(uuid);
    }

    public void deleteGroup(GroupChat group) {
        // The group leaves the map first, so it is gone in memory even when there is no connection
        // to delete its row.
        groups.remove(group.getName().toLowerCase());
        Connection conn = plugin.getDatabaseManager().getConnection();
        if (conn == null) return;
        try (PreparedStatement pstmt = conn.prepareStatement("DELETE FROM groups WHERE id = ?")) {
            pstmt.setInt(1, group.getId());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
