/*
 * Exercises group chats through the /gc commands and through the group inventory, and compares
 * replies and broadcasts with the localized messages. The groupLine helper builds the exact text a
 * group message shows, taking the rank name itself from the messages. Each test is one ordered
 * story: create a group, add members, then change style, auto-message, ranks and membership, and
 * each check relies on the state left by the steps before it. The last test sets state, calls
 * restart and rejoins the players to check that the group was kept.
 */
package pl.melnoro.qchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

import pl.melnoro.qchat.manager.GroupChat;

class GroupChatTest extends QChatTestBase {

    /**
     * Data key under which the group inventory items carry their action, such as create, discover,
     * join or member_action followed by a player's uuid.
     */
    private static final String ACTION = "group_action";

    /**
     * Builds a group chat line as a receiver sees it. The group part is the style or the bracketed
     * name, the rank is translated through its own message key, and the sender and text follow.
     */
    private String groupLine(String group, String rankKey, String player, String text) {
        return message("groups.format", "{group}", group, "{rank}", message(rankKey), "{player}", player, "{message}", text);
    }

    @Test
    void commandsCreateAddStyleAutoMessageRemoveAndLeave() {
        StandInPlayer lea = join("Lea");
        StandInPlayer max = join("Max");
        StandInPlayer nia = join("Nia");
        StandInPlayer ola = join("Ola");

        assertTrue(say(lea, "/gc create team").contains(message("groups.created", "{group}", "team")));
        say(lea, "/gc add team Max");
        assertTrue(saw(max, message("groups.member-added", "{player}", "Max", "{group}", "team", "{adder}", "Lea")));
        say(lea, "/gc add team Nia");
        // The members line shows each member with a rank word. Until a style is set, the group's
        // display is its name in brackets, [team].
        assertTrue(say(max, "/gc members team").contains(message("groups.members-list", "{group}", "[team]",
                "{members}", "Lea (Leader), Max (Member), Nia (Member)")));
        assertTrue(say(max, "/gc list").contains(message("groups.list-item", "{name}", "team", "{display}", "[team]")));

        // Once Max turns auto-message on, his plain chat goes to the group in the &6<T> style with
        // his Member rank. Ola is not a member, so she does not get it.
        assertTrue(say(lea, "/gc style team set &6<T>").contains(message("groups.style-updated", "{name}", "team", "{style}", "&6<T>")));
        assertTrue(say(max, "/gc automsg team on").contains(message("groups.automsg-on", "{group}", "team")));
        say(max, "hello team");
        assertTrue(saw(lea, groupLine("&6<T>", "groups.rank-member", "Max", "hello team")));
        assertFalse(saw(ola, "hello team"));
        // After the style is reset and auto-message is off, Max's chat reaches Lea as ordinary
        // chat and not as a group line. Lea's lines are cleared first so the earlier group line
        // cannot satisfy this check.
        assertTrue(say(lea, "/gc style team reset").contains(message("groups.style-reset", "{name}", "team")));
        assertTrue(say(max, "/gc automsg team off").contains(message("groups.automsg-off")));
        lea.clearReceived();
        say(max, "hello everyone");
        assertTrue(saw(lea, "hello everyone") && !saw(lea, groupLine("[team]", "groups.rank-member", "Max", "hello everyone")));

        // Both removal by the leader and leaving by a member send member-left to the remaining
        // members. At the end only the creator is still in the group.
        say(lea, "/gc remove team Max");
        assertTrue(saw(nia, message("groups.member-left", "{player}", "Max")));
        lea.clearReceived();
        say(nia, "/gc leave team");
        assertTrue(saw(lea, message("groups.member-left", "{player}", "Nia")));
        assertEquals(List.of(plugin.getGroupManager().getGroup("team").getCreator()),
                List.copyOf(plugin.getGroupManager().getGroup("team").getMembers()));
    }

    @Test
    void guiCreateByTypedNameDiscoverJoinPublicAndRequestPrivate() {
        StandInPlayer lea = join("Lea");
        StandInPlayer max = join("Max");
        StandInPlayer nia = join("Nia");

        // The create button asks for a name and closes the inventory. Lea's next plain chat line
        // is then taken as the group name instead of being sent to chat.
        say(lea, "/gc gui");
        assertTrue(clickItem(lea, ACTION, "create", ClickType.LEFT).contains(message("groups.enter-name")));
        assertNull(lea.getOpenTopInventory());
        assertTrue(say(lea, "square").contains(message("groups.created", "{group}", "square")));
        // The square group is made public from its manage view, while vault keeps the privacy it
        // was created with. This is why the discover view offers join for square but request_join
        // for vault.
        say(lea, "/gc create vault");
        say(lea, "/gc gui");
        clickItem(lea, "group_name", "square", ClickType.LEFT);
        assertTrue(clickItem(lea, ACTION, "toggle_privacy", ClickType.LEFT).contains(message("groups.privacy-changed", "{privacy}", "PUBLIC")));

        // Max joins square at once but can only request vault. Nia also requests vault, and her
        // back click returns to the main view, where the create button is found again.
        say(max, "/gc gui");
        clickItem(max, ACTION, "discover", ClickType.LEFT);
        assertTrue(clickItem(max, ACTION, "join", ClickType.LEFT).contains(message("groups.joined", "{group}", "square")));
        assertTrue(clickItem(max, ACTION, "request_join", ClickType.LEFT).contains(message("groups.request-sent", "{group}", "vault")));
        say(nia, "/gc gui");
        clickItem(nia, ACTION, "discover", ClickType.LEFT);
        clickItem(nia, ACTION, "request_join", ClickType.LEFT);
        clickItem(nia, ACTION, "back", ClickType.LEFT);
        assertTrue(slotWith(nia, ACTION, "create") >= 0);

        // Lea opens vault's requests. A left click on Max's request accepts it and a right click
        // on Nia's denies it, which leaves none pending.
        GroupChat vault = plugin.getGroupManager().getGroup("vault");
        say(lea, "/gc gui");
        clickItem(lea, "group_name", "vault", ClickType.LEFT);
        clickItem(lea, ACTION, "view_requests", ClickType.LEFT);
        assertTrue(clickItem(lea, ACTION, "request_action:" + max.getUniqueId(), ClickType.LEFT).contains(message("groups.request-accepted")));
        assertTrue(clickItem(lea, ACTION, "request_action:" + nia.getUniqueId(), ClickType.RIGHT).contains(message("groups.request-denied")));
        assertTrue(vault.isMember(max.getUniqueId()) && !vault.isMember(nia.getUniqueId()));
        assertTrue(vault.getPendingRequests().isEmpty());
        assertTrue(plugin.getGroupManager().getGroup("square").isMember(max.getUniqueId()));
    }

    @Test
    void guiManageAddStyleAutoMessagePromoteKickBackAndDelete() {
        StandInPlayer lea = join("Lea");
        StandInPlayer max = join("Max");
        say(lea, "/gc create team");
        GroupChat team = plugin.getGroupManager().getGroup("team");

        // Each prompt from the manage view closes the inventory and takes the next chat line as
        // its input, so the inventory is opened again before the next step.
        say(lea, "/gc gui");
        clickItem(lea, "group_name", "team", ClickType.LEFT);
        assertTrue(clickItem(lea, ACTION, "add_member", ClickType.LEFT).contains(message("groups.enter-player")));
        say(lea, "Max");
        assertTrue(saw(max, message("groups.member-added", "{player}", "Max", "{group}", "team", "{adder}", "Lea")));

        say(lea, "/gc gui");
        clickItem(lea, "group_name", "team", ClickType.LEFT);
        assertTrue(clickItem(lea, ACTION, "change_style", ClickType.LEFT).contains(message("groups.enter-style")));
        assertTrue(say(lea, "&b{T}").contains(message("groups.style-updated", "{name}", "team", "{style}", "&b{T}")));

        say(lea, "/gc gui");
        clickItem(lea, "group_name", "team", ClickType.LEFT);
        // While auto-message is on, Lea's plain chat reaches Max in the new style and with her
        // Leader rank. A second click turns it off.
        assertTrue(clickItem(lea, ACTION, "toggle_automsg", ClickType.LEFT).contains(message("groups.automsg-on", "{group}", "team")));
        say(lea, "hi there");
        assertTrue(saw(max, groupLine("&b{T}", "groups.rank-leader", "Lea", "hi there")));
        assertTrue(clickItem(lea, ACTION, "toggle_automsg", ClickType.LEFT).contains(message("groups.automsg-off")));

        // A left click on a member moves them up one rank, here from Member to Moderator, and
        // tells them. A right click kicks them.
        clickItem(lea, ACTION, "member_action:" + max.getUniqueId(), ClickType.LEFT);
        assertEquals(GroupChat.GroupRank.MODERATOR, team.getRank(max.getUniqueId()));
        assertTrue(saw(max, message("groups.rank-changed", "{player}", "Max", "{rank}", "MODERATOR")));
        assertTrue(clickItem(lea, ACTION, "member_action:" + max.getUniqueId(), ClickType.RIGHT).contains(message("groups.kicked")));
        assertFalse(team.isMember(max.getUniqueId()));

        // The back button returns to the main view, where the group is picked again to reach
        // delete. A plain left click only asks for confirmation, and a shift left click deletes
        // the group.
        clickItem(lea, ACTION, "back", ClickType.LEFT);
        clickItem(lea, "group_name", "team", ClickType.LEFT);
        assertTrue(clickItem(lea, ACTION, "delete", ClickType.LEFT).contains(message("groups.delete-confirm")));
        assertTrue(clickItem(lea, ACTION, "delete", ClickType.SHIFT_LEFT).contains(message("groups.deleted", "{group}", "team")));
        assertNull(plugin.getGroupManager().getGroup("team"));
    }

    @Test
    void groupsSurviveARestart() {
        // Privacy, style and Max's Moderator rank are all changed before the restart, so each of
        // them has to come back after it for the checks to pass.
        StandInPlayer lea = join("Lea");
        StandInPlayer max = join("Max");
        say(lea, "/gc create team");
        say(lea, "/gc add team Max");
        say(lea, "/gc style team set &c#T");
        say(lea, "/gc gui");
        clickItem(lea, "group_name", "team", ClickType.LEFT);
        clickItem(lea, ACTION, "toggle_privacy", ClickType.LEFT);
        clickItem(lea, ACTION, "member_action:" + max.getUniqueId(), ClickType.LEFT);

        // Both players join again after the restart, and the group is fetched again from the
        // manager instead of reusing the earlier object.
        restart();
        lea = join("Lea");
        max = join("Max");

        GroupChat team = plugin.getGroupManager().getGroup("team");
        assertEquals("PUBLIC", team.getPrivacy());
        assertTrue(say(max, "/gc members team").contains(message("groups.members-list", "{group}", "&c#T",
                "{members}", "Lea (Leader), Max (Moderator)")));
        // Auto-message is turned on again after the restart. The resulting line must show the kept
        // style and Max's Moderator rank.
        say(max, "/gc automsg team on");
        say(max, "still here");
        assertTrue(saw(lea, groupLine("&c#T", "groups.rank-moderator", "Max", "still here")));
    }
}
