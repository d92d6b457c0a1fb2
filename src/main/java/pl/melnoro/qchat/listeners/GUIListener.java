/*
 * Turns clicks in the plugin's own menus into actions, picking the action by the class of the top
 * inventory's holder. onInventoryClick first makes sure the holder is one of the known menu
 * classes. It then cancels clicks that would move items into or out of the menu, and dispatches
 * only clicks on menu slots. Group and friend menus go to helper methods that read action strings
 * or ids from each item's persistent data. The colour menu can defer to typed chat input, which
 * handleColorInput turns into a stored colour tag. State changes go through the plugin's managers,
 * and menus are often reopened so they show the new state.
 */
package pl.melnoro.qchat.listeners;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.gui.CaptchaGUI;
import pl.melnoro.qchat.gui.ColorGUI;
import pl.melnoro.qchat.gui.FriendsGUI;
import pl.melnoro.qchat.gui.GroupChatGUI;
import pl.melnoro.qchat.gui.LiveGUI;
import pl.melnoro.qchat.gui.MentionsGUI;
import pl.melnoro.qchat.gui.ReportsGUI;
import pl.melnoro.qchat.gui.SnippetGUI;
import pl.melnoro.qchat.gui.TagsGUI;
import pl.melnoro.qchat.manager.GroupChat;

/**
 * Główny listener kliknięć w GUI pluginu.
 *
 * Sprawdza widok inventory i anuluje przesuwanie, a po kliknięciu
 * obsługuje akcję właściwą dla danego GUI.
 */
public class GUIListener implements Listener {

    /**
     * Single access point to the database, message, group, tag and friend managers that every
     * handler here uses.
     */
    private final QChatPlugin plugin;

    public GUIListener(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (plugin == null) return;
        // A click outside any inventory window has no clicked inventory and is ignored.
        if (event.getClickedInventory() == null) return;

        // The menu is identified by the top inventory's holder, because the clicked inventory may
        // be the player's own inventory below it.
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (!isCustomGUI(holder)) return;

        // Raw slots count the top inventory first, so for a 27-slot menu raw slots 0 to 26 are the
        // menu and 27 and up are the player's inventory.
        int topSize = event.getView().getTopInventory().getSize();
        int rawSlot = event.getRawSlot();

        if (rawSlot < topSize) {
            event.setCancelled(true);
        } else {
            // A shift-click in the player's inventory would move the item into the menu, so it is
            // blocked, while plain clicks there stay allowed.
            if (event.isShiftClick()) {
                event.setCancelled(true);
            }
        }

        // Only the GUI's own items act; the player's inventory below it does not.
        if (event.getCurrentItem() == null || rawSlot >= topSize) return;

        Player player = (Player) event.getWhoClicked();

        // The mentions and snippet menus only display items; matching them here keeps their clicks
        // from reaching later branches.
        if (holder instanceof MentionsGUI) {
            // Brak akcji dla tego GUI
        }
        else if (holder instanceof LiveGUI) {
            if (event.isLeftClick()) {
                // The item's display name, with colour codes stripped, is taken as an online
                // player's name; an item without a display name does nothing.
                if (event.getCurrentItem().hasItemMeta() && event.getCurrentItem().getItemMeta().hasDisplayName()) {
                    String targetName = ChatColor.stripColor(event.getCurrentItem().getItemMeta().getDisplayName());
                    Player target = Bukkit.getPlayer(targetName);

                    if (target != null) {
                        player.teleport(target.getLocation());
                        plugin.getMessageManager().send(player, "general.teleported", "{player}", target.getName());
                    } else {
                        plugin.getMessageManager().send(player, "general.player-offline");
                    }
                }
            }
        }
        else if (holder instanceof ColorGUI) {
            // A barrier item resets the colour by storing an empty string.
            if (event.getCurrentItem().getType() == Material.BARRIER) {
                plugin.getDatabaseManager().setChatColor(player.getUniqueId(), "");
                plugin.getMessageManager().send(player, "general.color-reset");
                player.closeInventory();
                return;
            }

            if (event.getCurrentItem().hasItemMeta() && event.getCurrentItem().getItemMeta().hasLore()) {
                List<String> lore = event.getCurrentItem().getItemMeta().getLore();
                String colorCode = null;

                // Takes the text after "code:" in the first lore line that has it, so a line
                // "code:&c" yields "&c"; with no such line nothing happens.
                for (String line : lore) {
                    if (line.contains("code:")) {
                        colorCode = line.split("code:")[1];
                        break;
                    }
                }

                if (colorCode != null) {
                    // The "custom" value closes the menu so the player can type, and hands the
                    // next chat input, under the "custom_color" key, to handleColorInput.
                    if (colorCode.equals("custom")) {
                        player.closeInventory();
                        plugin.getChatInputListener().awaitInput(player, "custom_color", (input) -> handleColorInput(player, input));
                        plugin.getMessageManager().send(player, "general.enter-color-codes");
                    } else {
                        plugin.getDatabaseManager().setChatColor(player.getUniqueId(), colorCode);
                        plugin.getMessageManager().send(player, "general.color-set");
                        player.closeInventory();
                    }
                }
            }
        }
        else if (holder instanceof TagsGUI) {
            // An empty slot can come as air, which has no meta.
            ItemMeta tagMeta = event.getCurrentItem().getItemMeta();
            // An empty slot can come as air, which has no meta.
            if (tagMeta == null) return;
            PersistentDataContainer data = tagMeta.getPersistentDataContainer();
            // These keys use the plugin's namespace and must match the keys the tags menu writes
            // onto its items.
            NamespacedKey tagKey = new NamespacedKey(plugin, "tag_id");
            NamespacedKey actionKey = new NamespacedKey(plugin, "action");

            // A tag id wins over an action when an item carries both.
            if (data.has(tagKey, PersistentDataType.STRING)) {
                String tagId = data.get(tagKey, PersistentDataType.STRING);
                if (tagId != null) {
                    // Either the tag's own permission or the blanket qchat.tag.all permission is
                    // enough.
                    if (player.hasPermission("qchat.tag." + tagId) || player.hasPermission("qchat.tag.all")) {
                        plugin.getTagsManager().setTag(player, tagId);
                        plugin.getMessageManager().send(player, "general.tag-selected", "{tag}", tagId);
                        player.closeInventory();
                    } else {
                        plugin.getMessageManager().send(player, "general.no-permission");
                    }
                }
            } else if (data.has(actionKey, PersistentDataType.STRING)) {
                String action = data.get(actionKey, PersistentDataType.STRING);
                // Only the clear_tag action is acted on; any other action value is ignored.
                if ("clear_tag".equals(action)) {
                    plugin.getTagsManager().clearTag(player);
                    plugin.getMessageManager().send(player, "general.tag-cleared");
                    player.closeInventory();
                }
            }
        }
        else if (holder instanceof GroupChatGUI) {
            handleGroupGUIClick(player, event);
        }
        else if (holder instanceof SnippetGUI) {
            // Brak akcji dla tego GUI
        }
        // --- ReportsGUI ---
        else if (holder instanceof ReportsGUI) {
            // Resolving a report needs a shift-click on a paper item, so a plain click cannot
            // resolve one by accident.
            if (event.getCurrentItem().getType() == Material.PAPER && event.getClick().isShiftClick()) {
                ItemMeta meta = event.getCurrentItem().getItemMeta();
                if (meta != null && meta.hasLore()) {
                    for (String line : meta.getLore()) {
                        if (line.contains("ID:")) {
                            try {
                                // Colours are stripped and the text after "ID:" is trimmed, so a
                                // lore line "ID: 42" yields report 42; if parsing or resolving
                                // throws, nothing is shown.
                                String idStr = ChatColor.stripColor(line).split("ID:")[1].trim();
                                int id = Integer.parseInt(idStr);
                                plugin.getDatabaseManager().resolveReport(id);
                                player.sendMessage(ChatColor.GREEN + "Report #" + id + " marked as resolved.");
                                // Reopening rebuilds the reports menu so it reflects the resolved
                                // report.
                                plugin.getReportsGUI().open(player);
                            } catch (Exception ignored) {}
                            // Only the first lore line containing "ID:" is tried, whether or not
                            // it parsed.
                            break;
                        }
                    }
                }
            }
        }
        // --- FriendsGUI ---
        else if (holder instanceof FriendsGUI) {
             handleFriendsGUIClick(player, event);
        }
    }

    /**
     * Membership here decides whether clicks are cancelled at all. The captcha menu is listed, so
     * its items cannot be moved, although no branch acts on it. A new menu needs adding both here
     * and to the dispatch chain.
     */
    private boolean isCustomGUI(InventoryHolder holder) {
        return holder instanceof MentionsGUI
                || holder instanceof LiveGUI
                || holder instanceof ColorGUI
                || holder instanceof TagsGUI
                || holder instanceof GroupChatGUI
                || holder instanceof SnippetGUI
                || holder instanceof ReportsGUI
                || holder instanceof CaptchaGUI
                || holder instanceof FriendsGUI;
    }

    /**
     * Reads a group name and an action string from the item's persistent data, using the keys the
     * group menu provides. An item without an action does nothing. The group is looked up once,
     * and actions that need a group skip when it is missing.
     */
    private void handleGroupGUIClick(Player player, InventoryClickEvent event) {
        if (!event.getCurrentItem().hasItemMeta()) return;
        PersistentDataContainer data = event.getCurrentItem().getItemMeta().getPersistentDataContainer();

        NamespacedKey groupKey = plugin.getGroupChatGUI().getGroupKey();
        NamespacedKey actionKey = plugin.getGroupChatGUI().getActionKey();

        // Either value is null when the item does not carry that key.
        String groupName = data.get(groupKey, PersistentDataType.STRING);
        String action = data.get(actionKey, PersistentDataType.STRING);

        if (action == null) return;

        GroupChat group = groupName != null ? plugin.getGroupManager().getGroup(groupName) : null;

        switch (action) {
            case "back":
                plugin.getGroupChatGUI().openMainMenu(player);
                break;
            case "create":
                // The callback runs later, when the player types a name, so the owned-group limit
                // is checked at that time: with a limit of 3 and 3 owned groups the name is
                // refused; a null result from createGroup is reported as an existing group.
                plugin.getChatInputListener().awaitInput(player, "group_create", (input) -> {
                    int limit = plugin.getGroupChatGUI().getGroupLimit(player);
                    int owned = plugin.getGroupChatGUI().countOwnedGroups(player);

                    if (owned >= limit) {
                        plugin.getMessageManager().send(player, "groups.limit-error", "{limit}", String.valueOf(limit));
                        return;
                    }

                    GroupChat newGroup = plugin.getGroupManager().createGroup(input, player);
                    if (newGroup != null) {
                        plugin.getMessageManager().send(player, "groups.created", "{group}", input);
                    } else {
                        plugin.getMessageManager().send(player, "groups.exists");
                    }
                });
                // The prompt is sent and the menu closed only after the input callback is
                // registered.
                plugin.getMessageManager().send(player, "groups.enter-name");
                player.closeInventory();
                break;
            case "discover":
                plugin.getGroupChatGUI().openDiscoverGroups(player);
                break;
            case "manage":
                if (group != null) plugin.getGroupChatGUI().openGroupManagement(player, group);
                break;
            case "leave":
                if (group != null) {
                    plugin.getGroupManager().removeMember(group, player);
                    player.closeInventory();
                    plugin.getMessageManager().send(player, "groups.left", "{group}", groupName);
                }
                break;
            case "request_join":
                if (group != null) {
                    plugin.getGroupManager().addJoinRequest(group, player.getUniqueId());
                    plugin.getMessageManager().send(player, "groups.request-sent", "{group}", group.getName());
                    plugin.getGroupChatGUI().openDiscoverGroups(player);
                }
                break;
            case "join":
                if (group != null) {
                    // The player is passed as both the member being added and the one adding.
                    plugin.getGroupManager().addMember(group, player, player);
                    plugin.getGroupChatGUI().openDiscoverGroups(player);
                    plugin.getMessageManager().send(player, "groups.joined", "{group}", group.getName());
                }
                break;
            case "close":
                player.closeInventory();
                break;
            case "add_member":
                if (group != null) {
                    player.closeInventory();
                    // The input key carries the group name, while the callback uses the group
                    // object captured at click time; the typed name must belong to an online
                    // player.
                    plugin.getChatInputListener().awaitInput(player, "group_add:" + groupName, (targetName) -> {
                        Player target = Bukkit.getPlayer(targetName);
                        if (target == null) {
                            plugin.getMessageManager().send(player, "groups.player-not-found", "{player}", targetName);
                            return;
                        }
                        plugin.getGroupManager().addMember(group, target, player);
                    });
                    plugin.getMessageManager().send(player, "groups.enter-player");
                }
                break;
            case "delete":
                if (group != null) {
                    // Deleting needs a shift-click by the leader; a plain click only sends the
                    // confirmation hint, and a shift-click by anyone else does nothing.
                    if (event.isShiftClick()) {
                        if (group.isLeader(player.getUniqueId())) {
                            plugin.getGroupManager().deleteGroup(group);
                            player.closeInventory();
                            plugin.getMessageManager().send(player, "groups.deleted", "{group}", groupName);
                        }
                    } else {
                        plugin.getMessageManager().send(player, "groups.delete-confirm");
                    }
                }
                break;
            case "change_style":
                if (group != null) {
                    player.closeInventory();
                    plugin.getChatInputListener().awaitInput(player, "group_style:" + groupName, (input) -> {
                        // Leadership is checked when the style is typed, not when the button was
                        // clicked.
                        if (group.isLeader(player.getUniqueId())) {
                            plugin.getGroupManager().setStyle(group, input);
                            plugin.getMessageManager().send(player, "groups.style-updated", "{name}", group.getName(), "{style}", input);
                        }
                    });
                    plugin.getMessageManager().send(player, "groups.enter-style");
                }
                break;
            case "view_requests":
                if (group != null) plugin.getGroupChatGUI().openRequestsGUI(player, group);
                break;
            case "toggle_privacy":
                if (group != null && group.isAdmin(player.getUniqueId())) {
                    // Toggles between the two values; any privacy other than "PRIVATE" becomes
                    // "PRIVATE".
                    String newPrivacy = group.getPrivacy().equals("PRIVATE") ? "PUBLIC" : "PRIVATE";
                    plugin.getGroupManager().setPrivacy(group, newPrivacy);
                    plugin.getGroupChatGUI().openGroupManagement(player, group);
                    plugin.getMessageManager().send(player, "groups.privacy-changed", "{privacy}", newPrivacy);
                }
                break;
            case "toggle_automsg":
                if (group != null) {
                    // If this group is already the player's auto group (case-insensitive), it is
                    // cleared; otherwise, including when none is set, this group becomes the auto
                    // group.
                    String current = plugin.getGroupManager().getAutoGroup(player.getUniqueId());
                    if (group.getName().equalsIgnoreCase(current)) {
                        plugin.getGroupManager().setAutoGroup(player.getUniqueId(), null);
                        plugin.getMessageManager().send(player, "groups.automsg-off");
                    } else {
                        plugin.getGroupManager().setAutoGroup(player.getUniqueId(), group.getName());
                        plugin.getMessageManager().send(player, "groups.automsg-on", "{group}", group.getName());
                    }
                    plugin.getGroupChatGUI().openGroupManagement(player, group);
                }
                break;
            default:
                if (action.startsWith("member_action:") && group != null) {
                    // Fourteen characters skip the "member_action:" prefix, leaving the member's
                    // UUID text.
                    String targetUuidString = action.substring(14);
                    if (plugin.getGroupManager().canManage(group, player.getUniqueId())) {
                        try {
                            UUID uuid = UUID.fromString(targetUuidString);
                            if (event.isLeftClick()) {
                                // A left click cycles the rank MEMBER to MODERATOR to ADMIN and
                                // back to MEMBER; any other rank, or none, becomes MEMBER.
                                GroupChat.GroupRank current = group.getRank(uuid);
                                GroupChat.GroupRank nextRank = GroupChat.GroupRank.MEMBER;
                                if (current == GroupChat.GroupRank.MEMBER) nextRank = GroupChat.GroupRank.MODERATOR;
                                else if (current == GroupChat.GroupRank.MODERATOR) nextRank = GroupChat.GroupRank.ADMIN;
                                else if (current == GroupChat.GroupRank.ADMIN) nextRank = GroupChat.GroupRank.MEMBER;
                                plugin.getGroupManager().setRank(group, uuid, nextRank);
                                plugin.getGroupChatGUI().openGroupManagement(player, group);
                            } else if (event.isRightClick()) {
                                // A right click removes the member; they need not be online, since
                                // the offline player is looked up by UUID.
                                plugin.getGroupManager().removeMember(group, Bukkit.getOfflinePlayer(uuid));
                                plugin.getGroupChatGUI().openGroupManagement(player, group);
                                plugin.getMessageManager().send(player, "groups.kicked");
                            }
                        } catch (IllegalArgumentException e) {
                            plugin.getMessageManager().send(player, "general.unknown-player");
                        }
                    }
                } else if (action.startsWith("request_action:") && group != null) {
                    // Fifteen characters skip the "request_action:" prefix, leaving the
                    // requester's UUID text.
                    String targetUuidString = action.substring(15);
                    if (plugin.getGroupManager().canManage(group, player.getUniqueId())) {
                        try {
                            UUID uuid = UUID.fromString(targetUuidString);
                            if (event.isLeftClick()) {
                                OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
                                // Accepting adds the requester as a member, removes the request,
                                // then reopens the requests menu without it.
                                plugin.getGroupManager().addMember(group, op, player);
                                plugin.getGroupManager().removeJoinRequest(group, uuid);
                                plugin.getGroupChatGUI().openRequestsGUI(player, group);
                                plugin.getMessageManager().send(player, "groups.request-accepted");
                            } else if (event.isRightClick()) {
                                // Denying only removes the request.
                                plugin.getGroupManager().removeJoinRequest(group, uuid);
                                plugin.getGroupChatGUI().openRequestsGUI(player, group);
                                plugin.getMessageManager().send(player, "groups.request-denied");
                            }
                        } catch (IllegalArgumentException e) {
                            plugin.getMessageManager().send(player, "general.unknown-player");
                        }
                    }
                }
        }
    }

    private void handleColorInput(Player player, String input) {
        // Input splits on single spaces. One token must be a seven-character value starting with
        // "#" and needs the hex permission. Two or more tokens form a gradient and need the
        // gradient permission.
        String[] args = input.split(" ");
        if (args.length == 1) {
            String hex = args[0];
            if (hex.startsWith("#")) {
                if (player.hasPermission("qchat.color.hex")) {
                    if (hex.length() == 7) {
                        // "#ff0000" is stored as "<color:#ff0000>".
                        plugin.getDatabaseManager().setChatColor(player.getUniqueId(), "<color:" + hex + ">");
                        plugin.getMessageManager().send(player, "general.color-set");
                    } else {
                        plugin.getMessageManager().send(player, "general.invalid-format");
                    }
                } else {
                    plugin.getMessageManager().send(player, "general.no-permission");
                }
                return;
            }
            // A single token without "#" is refused as invalid.
            plugin.getMessageManager().send(player, "general.invalid-format");
        } else {
            if (player.hasPermission("qchat.color.gradient")) {
                StringBuilder tag = new StringBuilder("<gradient");
                for (String arg : args) {
                    // Tokens that are not seven characters starting with "#" are skipped, so
                    // "#ff0000 red #0000ff" gives "<gradient:#ff0000:#0000ff>".
                    if (arg.startsWith("#") && arg.length() == 7) {
                        tag.append(":").append(arg);
                    }
                }
                // "<gradient" has no colon, so a colon here means at least one colour was
                // appended.
                if (tag.indexOf(":") < 0) {
                    plugin.getMessageManager().send(player, "general.invalid-format");
                    return;
                }
                tag.append(">");
                plugin.getDatabaseManager().setChatColor(player.getUniqueId(), tag.toString());
                plugin.getMessageManager().send(player, "general.color-set");
            } else {
                plugin.getMessageManager().send(player, "general.no-permission");
            }
        }
    }

    private void handleFriendsGUIClick(Player player, InventoryClickEvent event) {
        if (event.getCurrentItem() == null || !event.getCurrentItem().hasItemMeta()) return;

        // A barrier item only closes the menu.
        if (event.getCurrentItem().getType() == Material.BARRIER) {
            player.closeInventory();
            return;
        }

        ItemMeta meta = event.getCurrentItem().getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        NamespacedKey key = new NamespacedKey(plugin, "friend_uuid");

        // Only items carrying a friend_uuid value act; the display name, with colours stripped,
        // serves as the friend's name.
        if (pdc.has(key, PersistentDataType.STRING)) {
            String uuidStr = pdc.get(key, PersistentDataType.STRING);
            UUID friendUuid = UUID.fromString(uuidStr);
            String friendName = ChatColor.stripColor(meta.getDisplayName());

            if (event.isLeftClick()) {
                // Wiadomość
                player.closeInventory();
                // Chat text starting with "/" runs as a command, so this sends the message command
                // addressed to the friend.
                player.chat("/msg " + friendName + " ");
            } else if (event.isRightClick()) {
                // Usuwanie
                player.closeInventory();
                // A right click removes the friend, passing both the UUID and the name to the
                // friend manager.
                plugin.getFriendManager().removeFriend(player, friendUuid, friendName);
            }
        }
    }
}
