/*
 * Drives the friends feature end to end through chat commands and the friends inventory, and
 * compares each reply with the localized message text once its placeholders are filled in. Each
 * step sends a command for a player, then checks the lines that came back or the lines another
 * player saw. The two helpers build a friendship and read an item's lore. Order matters: a
 * friendship must exist before the list, inventory or removal steps, and Bob must quit before the
 * offline entry and last-seen text can appear.
 */
package pl.melnoro.qchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

import pl.melnoro.qchat.util.TimeUtil;

class FriendsTest extends QChatTestBase {

    /**
     * Makes a friendship in the two steps the command needs: Alex's invite must come first, so
     * that Bob has a pending request to accept.
     */
    private void befriend(StandInPlayer alex, StandInPlayer bob) {
        say(alex, "/friend invite " + bob.getName());
        say(bob, "/friend accept " + alex.getName());
    }

    /**
     * Finds the item tagged friend_uuid with the given id in the player's open top inventory. It
     * joins the item's lore lines with | and strips the colour codes, so a plain contains check
     * can match text such as the friends-since line.
     */
    private String lore(StandInPlayer player, String friendId) {
        return ChatColor.stripColor(String.join("|", player.getOpenTopInventory()
                .getItem(slotWith(player, "friend_uuid", friendId)).getItemMeta().getLore()));
    }

    @Test
    void inviteAcceptListOnlineDenyAndRemoveThroughTheAliases() {
        StandInPlayer alex = join("Alex");
        StandInPlayer bob = join("Bob");
        StandInPlayer carl = join("Carl");
        // The expected since value is formatted with the same TimeUtil call for the current time,
        // so it matches the list entry on any day the test runs.
        String today = TimeUtil.formatSince(System.currentTimeMillis());

        assertTrue(say(alex, "/friend invite Bob").contains(message("friends.request-sent", "{player}", "Bob")));
        assertTrue(saw(bob, message("friends.request-received", "{player}", "Alex")));
        // Bob's received lines are cleared after the invite notice is checked, so later checks on
        // Bob only see what comes after this point.
        bob.clearReceived();
        assertTrue(say(bob, "/f accept Alex").contains(message("friends.accepted-receiver", "{player}", "Alex")));
        assertTrue(saw(alex, message("friends.accepted-sender", "{player}", "Bob")));

        // With Bob online, the list is exactly a header counting 1 of 1, one online entry and a
        // footer. The /z, /znajomi and /friends forms must answer the same way as /friend.
        assertEquals(List.of(message("friends.list-header", "{online}", "1", "{total}", "1"),
                message("friends.list-entry-online", "{player}", "Bob", "{since}", today),
                message("friends.list-footer")), say(alex, "/z list"));
        assertTrue(say(bob, "/znajomi online").contains(message("friends.list-entry-online", "{player}", "Alex", "{since}", today)));

        // After Bob quits, the header counts 0 online of 1, his entry switches to the offline form
        // with a last-seen value of just now, and the online subcommand reports no one.
        server.quit("Bob");
        List<String> list = say(alex, "/friends list");
        assertTrue(list.contains(message("friends.list-header", "{online}", "0", "{total}", "1")));
        assertTrue(list.contains(message("friends.list-entry-offline", "{player}", "Bob", "{last_seen}", "just now")));
        assertTrue(say(alex, "/friend online").contains(message("friends.no-online")));

        // Once Carl's request is denied, accepting it finds no request, so a denied request does
        // not stay pending.
        say(carl, "/friend invite Alex");
        assertTrue(say(alex, "/friend deny Carl").contains(message("friends.denied-receiver", "{player}", "Carl")));
        assertTrue(say(alex, "/friend accept Carl").contains(message("friends.no-request")));

        // Removing Bob drops the total in the header to 0.
        assertTrue(say(alex, "/friend remove Bob").contains(message("friends.removed", "{player}", "Bob")));
        assertEquals(message("friends.list-header", "{online}", "0", "{total}", "0"), say(alex, "/friend list").get(0));
    }

    @Test
    void guiShowsFriendsLeftClickMessagesRightClickRemoves() {
        StandInPlayer alex = join("Alex");
        StandInPlayer bob = join("Bob");
        befriend(alex, bob);
        String bobId = bob.getUniqueId().toString();
        String today = TimeUtil.formatSince(System.currentTimeMillis());

        // With no subcommand, /friend opens the friends inventory, where Bob's item carries his
        // uuid under friend_uuid.
        say(alex, "/friend");
        assertTrue(lore(alex, bobId).contains("Friends since: " + today));
        // Left click makes Alex run "/msg Bob ", which has no text yet and so answers the usage.
        assertTrue(clickItem(alex, "friend_uuid", bobId, ClickType.LEFT)
                .contains(message("general.invalid-args", "{usage}", "/msg <player> <message>")));
        // The left click also leaves Alex with no open top inventory.
        assertNull(alex.getOpenTopInventory());

        // With Bob offline, reopening the inventory through /f shows the last-seen line instead. A
        // right click then removes the friendship, and the friend manager is queried directly to
        // confirm it.
        server.quit("Bob");
        say(alex, "/f");
        assertTrue(lore(alex, bobId).contains("Last seen: just now"));
        assertTrue(clickItem(alex, "friend_uuid", bobId, ClickType.RIGHT).contains(message("friends.removed", "{player}", "Bob")));
        assertFalse(plugin.getFriendManager().isFriend(alex.getUniqueId(), bob.getUniqueId()));
    }
}
