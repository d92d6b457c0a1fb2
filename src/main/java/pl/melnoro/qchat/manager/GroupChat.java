/*
 * Holds one group chat's identity, settings and membership in memory, with ranks derived from set
 * membership rather than stored per player. The creator is the leader by identity, and admins and
 * moderators are extra sets layered over members. getRank reads these from the highest rank down.
 * The rank checks nest: a leader counts as an admin, and an admin as a moderator.
 */
package pl.melnoro.qchat.manager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class GroupChat {

    private final int id;
    private final String name;
    private String displayName;
    private final UUID creator;
    private final Set<UUID> members = new HashSet<>();

    private final Set<UUID> admins = new HashSet<>();
    private final Set<UUID> moderators = new HashSet<>();
    private final Set<UUID> pendingRequests = new HashSet<>();

    private String description = "";
    private String iconMaterial = "WRITABLE_BOOK";
    private String privacy = "PRIVATE";
    private long createdAt;

    public GroupChat(int id, String name, String displayName, UUID creator) {
        this.id = id;
        this.name = name;
        // A null display name defaults to the name in brackets, so "team" gives "[team]".
        this.displayName = displayName != null ? displayName : "[" + name + "]";
        this.creator = creator;
        this.createdAt = System.currentTimeMillis();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public UUID getCreator() {
        return creator;
    }

    /**
     * Returns the live set, so changes made through it bypass addMember and removeMember and leave
     * the rank sets untouched.
     */
    public Set<UUID> getMembers() {
        return members;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconMaterial() {
        return iconMaterial;
    }

    public void setIconMaterial(String iconMaterial) {
        this.iconMaterial = iconMaterial;
    }

    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public Set<UUID> getPendingRequests() {
        return pendingRequests;
    }

    /**
     * LEADER and MEMBER add to members only: leadership comes from creator, and plain membership
     * needs no extra set.
     */
    public void addMember(UUID uuid, GroupRank rank) {
        members.add(uuid);
        if (rank == GroupRank.ADMIN)
            admins.add(uuid);
        else if (rank == GroupRank.MODERATOR)
            moderators.add(uuid);
    }

    /**
     * The boolean form can only grant admin, never moderator.
     */
    public void addMember(UUID uuid, boolean isAdmin) {
        members.add(uuid);
        if (isAdmin)
            admins.add(uuid);
    }

    /**
     * Drops the player from every set; the creator still passes isLeader afterwards, since that
     * check compares against creator.
     */
    public void removeMember(UUID uuid) {
        members.remove(uuid);
        admins.remove(uuid);
        moderators.remove(uuid);
    }

    public boolean isMember(UUID uuid) {
        return members.contains(uuid);
    }

    public boolean isAdmin(UUID uuid) {
        return admins.contains(uuid) || isLeader(uuid);
    }

    public boolean isModerator(UUID uuid) {
        // Chains through isAdmin, so the leader and admins pass too.
        return moderators.contains(uuid) || isAdmin(uuid);
    }

    public boolean isLeader(UUID uuid) {
        return creator.equals(uuid);
    }

    /**
     * power orders the ranks, from 100 for the leader down to 10 for members, and key names the
     * message entry used for the rank's label.
     */
    public enum GroupRank {
        LEADER("groups.rank-leader", 100),
        ADMIN("groups.rank-admin", 80),
        MODERATOR("groups.rank-moderator", 50),
        MEMBER("groups.rank-member", 10);

        private final String key;
        private final int power;

        GroupRank(String key, int power) {
            this.key = key;
            this.power = power;
        }

        public String getKey() {
            return key;
        }

        public int getPower() {
            return power;
        }
    }

    /**
     * Checks run from the highest rank down, so a player in both admins and moderators reports
     * ADMIN; null means the player is not a member at all.
     */
    public GroupRank getRank(UUID uuid) {
        if (isLeader(uuid))
            return GroupRank.LEADER;
        if (admins.contains(uuid))
            return GroupRank.ADMIN;
        if (moderators.contains(uuid))
            return GroupRank.MODERATOR;
        if (isMember(uuid))
            return GroupRank.MEMBER;
        return null;
    }
}
