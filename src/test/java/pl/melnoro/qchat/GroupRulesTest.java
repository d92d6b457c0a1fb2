/*
 * Checks the rules around groups and friends: ranks cycled by clicks and who may manage or style,
 * the owned-group limit in both the command and the prompt, filtering and fallback for
 * auto-message, and accepting and kicking a player who is offline. The openManage helper reaches a
 * group's manage view, and rows counts rows straight in the database, so tests can confirm that
 * in-memory changes were also stored. Each test creates its own players and groups, and its steps
 * depend on the order in which they run.
 */
package pl.melnoro.qchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

import pl.melnoro.qchat.manager.GroupChat;
import pl.melnoro.qchat.manager.GroupChat.GroupRank;

class GroupRulesTest extends QChatTestBase {

    private static final String ACTION = "group_action";

    /**
     * Opens the group inventory and clicks the named group to reach its manage view, where the
     * later clicks find their buttons.
     */
    private void openManage(StandInPlayer player, String group) {
        say(player, "/gc gui");
        clickItem(player, "group_name", group, ClickType.LEFT);
    }

    /**
     * Counts the rows in the named table that match a group id and a player uuid. This lets a test
     * check what reached the database separately from the in-memory group; COUNT(*) gives 0 when
     * nothing matches.
     */
    private int rows(String table, GroupChat group, UUID player) throws SQLException {
        try (PreparedStatement ps = plugin.getDatabaseManager().getConnection().prepareStatement(
                "SELECT COUNT(*) FROM " + table + " WHERE group_id = ? AND player_uuid = ?")) {
            ps.setInt(1, group.getId());
            ps.setString(2, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.getInt(1);
            }
        }
    }

    @Test
    void promotionCyclesRanksAndOnlyAdminsManageWhileOnlyTheLeaderStyles() {
        StandInPlayer lea = join("Lea");
        StandInPlayer max = join("Max");
        StandInPlayer nia = join("Nia");
        StandInPlayer ola = join("Ola");
        say(lea, "/gc create team");
        for (String name : List.of("Max", "Nia", "Ola")) {
            say(lea, "/gc add team " + name);
        }
        GroupChat team = plugin.getGroupManager().getGroup("team");

        openManage(lea, "team");
        // Each left click moves Ola one rank along Member, Moderator, Admin and back to Member, so
        // three clicks end where she started.
        for (GroupRank expected : List.of(GroupRank.MODERATOR, GroupRank.ADMIN, GroupRank.MEMBER)) {
            clickItem(lea, ACTION, "member_action:" + ola.getUniqueId(), ClickType.LEFT);
            assertEquals(expected, team.getRank(ola.getUniqueId()));
        }
        // Max gets one click, which makes him Moderator, and Nia gets two, which makes her Admin;
        // the permission checks below rely on these ranks.
        clickItem(lea, ACTION, "member_action:" + max.getUniqueId(), ClickType.LEFT);
        clickItem(lea, ACTION, "member_action:" + nia.getUniqueId(), ClickType.LEFT);
        clickItem(lea, ACTION, "member_action:" + nia.getUniqueId(), ClickType.LEFT);
        assertEquals(GroupRank.ADMIN, team.getRank(nia.getUniqueId()));

        // Ola as Member and Max as Moderator cannot remove members. Nia as Admin cannot change the
        // style but can remove Ola.
        assertTrue(say(ola, "/gc remove team Max").contains(message("groups.not-leader")));
        assertTrue(say(max, "/gc remove team Ola").contains(message("groups.not-leader")));
        assertTrue(say(nia, "/gc style team set x").contains(message("groups.not-leader")));
        say(nia, "/gc remove team Ola");
        assertFalse(team.isMember(ola.getUniqueId()));

        // Nia's manage view has a member button for Max but none for the leader or for herself.
        // Max, a Moderator, gets no delete button but can leave through the leave button.
        openManage(nia, "team");
        assertTrue(slotWith(nia, ACTION, "member_action:" + max.getUniqueId()) >= 0);
        assertEquals(-1, slotWith(nia, ACTION, "member_action:" + lea.getUniqueId()));
        assertEquals(-1, slotWith(nia, ACTION, "member_action:" + nia.getUniqueId()));
        openManage(max, "team");
        assertEquals(-1, slotWith(max, ACTION, "delete"));
        assertTrue(clickItem(max, ACTION, "leave", ClickType.LEFT).contains(message("groups.left", "{group}", "team")));
        assertFalse(team.isMember(max.getUniqueId()));
    }

    @Test
    void ownedGroupLimitHoldsForTheCommandAndTheGuiPrompt() {
        StandInPlayer lea = join("Lea");
        say(lea, "/gc create alpha");
        // The second owned group is allowed and the third is refused with a limit of 2, which is
        // the limit a player without a limit permission has here.
        assertTrue(say(lea, "/gc create beta").contains(message("groups.created", "{group}", "beta")));
        assertTrue(say(lea, "/gc create gamma").contains(message("groups.limit-error", "{limit}", "2")));

        // Once the limit is reached, the inventory shows the create button as a barrier. A name
        // typed after clicking it is still refused, and no gamma group is made.
        say(lea, "/gc gui");
        assertEquals(Material.BARRIER, lea.getOpenTopInventory().getItem(slotWith(lea, ACTION, "create")).getType());
        clickItem(lea, ACTION, "create", ClickType.LEFT);
        assertTrue(say(lea, "gamma").contains(message("groups.limit-error", "{limit}", "2")));
        assertNull(plugin.getGroupManager().getGroup("gamma"));

        // Granting qchat.group.limit.3 raises the limit to 3. ALPHA is refused as already
        // existing, so names are matched regardless of case, and gamma is then created.
        lea.addPermission("qchat.group.limit.3");
        assertTrue(say(lea, "/gc create ALPHA").contains(message("groups.exists")));
        assertTrue(say(lea, "/gc create gamma").contains(message("groups.created", "{group}", "gamma")));
    }

    @Test
    void autoMessageNeedsMembershipIsFilteredAndFallsBackToPublicChat() {
        StandInPlayer lea = join("Lea");
        StandInPlayer max = join("Max");
        StandInPlayer nia = join("Nia");
        say(lea, "/gc create team");
        say(lea, "/gc add team Max");

        // Nia is not in team and there is no group called nope; both cases answer not-member.
        assertTrue(say(nia, "/gc automsg team on").contains(message("groups.not-member")));
        assertTrue(say(nia, "/gc automsg nope on").contains(message("groups.not-member")));
        say(max, "/gc automsg team on");
        // Auto-message chat still passes the chat filter. The link is blocked with bad-word and is
        // not shown to Lea, while the swear word is masked as d**n for Lea, and Nia, who is
        // outside the group, sees nothing.
        assertTrue(say(max, "see www.spam.net").contains(message("chat.bad-word")));
        say(max, "damn it");
        assertTrue(saw(lea, "d**n it") && !saw(lea, "spam.net") && !saw(nia, "d**n it"));
        // Once Max is removed, he has no auto-message group left, so his next line reaches Nia as
        // ordinary chat.
        say(lea, "/gc remove team Max");
        nia.clearReceived();
        say(max, "back in public");
        assertTrue(saw(nia, "back in public"));
        assertNull(plugin.getGroupManager().getAutoGroup(max.getUniqueId()));
    }

    @Test
    void offlinePlayersAreAcceptedAndKickedInMemoryAndInTheDatabase() throws SQLException {
        // Dave asks to join vault and then quits, so the accept and the kick below act on a player
        // who is offline.
        StandInPlayer lea = join("Lea");
        StandInPlayer dave = join("Dave");
        UUID daveId = dave.getUniqueId();
        say(lea, "/gc create vault");
        say(dave, "/gc gui");
        clickItem(dave, ACTION, "discover", ClickType.LEFT);
        clickItem(dave, ACTION, "request_join", ClickType.LEFT);
        server.quit("Dave");

        openManage(lea, "vault");
        clickItem(lea, ACTION, "view_requests", ClickType.LEFT);
        // Accepting the request sends Lea the member-added line and removes the request button. It
        // also updates memory, the group_members table and the group_requests table.
        assertTrue(clickItem(lea, ACTION, "request_action:" + daveId, ClickType.LEFT).contains(message("groups.request-accepted")));
        assertTrue(saw(lea, message("groups.member-added", "{player}", "Dave", "{group}", "vault", "{adder}", "Lea")));
        assertEquals(-1, slotWith(lea, ACTION, "request_action:" + daveId));
        GroupChat vault = plugin.getGroupManager().getGroup("vault");
        assertTrue(vault.isMember(daveId) && vault.getPendingRequests().isEmpty());
        assertEquals(1, rows("group_members", vault, daveId));
        assertEquals(0, rows("group_requests", vault, daveId));

        openManage(lea, "vault");
        // Kicking the offline Dave removes him from memory and deletes his group_members row.
        assertTrue(clickItem(lea, ACTION, "member_action:" + daveId, ClickType.RIGHT).contains(message("groups.kicked")));
        assertFalse(vault.isMember(daveId));
        assertEquals(0, rows("group_members", vault, daveId));
    }

    @Test
    void friendRequestRules() {
        StandInPlayer alex = join("Alex");
        StandInPlayer bob = join("Bob");

        // Inviting yourself, naming an unknown player and leaving out the name are each rejected
        // with their own message. An invite that repeats a pending one is reported as already
        // sent.
        assertTrue(say(alex, "/friend invite Alex").contains(message("friends.cannot-invite-self")));
        assertTrue(say(alex, "/friend invite Nobody").contains(message("general.unknown-player", "{player}", "Nobody")));
        assertTrue(say(alex, "/friend invite").contains(message("friends.usage")));
        say(alex, "/friend invite Bob");
        assertTrue(say(alex, "/friend invite Bob").contains(message("friends.request-already-sent")));
        // A request back to someone who already asked is taken as accepting theirs.
        assertTrue(say(bob, "/friend invite Alex").contains(message("friends.accepted-receiver", "{player}", "Alex")));
        // After Bob's invite made them friends, a new invite from Alex reports already-friends.
        // Once they are removed, a second remove reports not-friends, and no request is left
        // between them.
        assertTrue(say(alex, "/friend invite Bob").contains(message("friends.already-friends", "{player}", "Bob")));
        say(alex, "/friend remove Bob");
        assertTrue(say(alex, "/friend remove Bob").contains(message("friends.not-friends")));
        assertFalse(plugin.getFriendManager().hasRequest(alex.getUniqueId(), bob.getUniqueId()));
    }
}
