/*
 * Builds the 54-slot chest menus for group chats: the player's own groups, one group's management
 * view, groups open for joining, and a group's pending join requests. Each open method replaces
 * the shared inventory field with a new inventory held by this object, draws a frame of black top
 * and bottom rows and grey side columns, fills the inner slots and opens it for the player.
 * Clickable items carry two persistent-data strings under groupKey and actionKey, such as
 * "manage", "create" or "member_action:<uuid>", which a click handler can read through the two key
 * getters.
 */
package pl.melnoro.qchat.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.manager.GroupChat;

public class GroupChatGUI implements InventoryHolder {

    private final QChatPlugin plugin;
    private Inventory inventory;
    /**
     * Both keys are namespaced to the plugin. groupKey holds a group name, or "none" for buttons
     * not tied to a group, and actionKey holds the action string for the clicked item.
     */
    private final NamespacedKey groupKey, actionKey;

    public GroupChatGUI(QChatPlugin plugin) {
        this.plugin = plugin;
        this.groupKey = new NamespacedKey(plugin, "group_name");
        this.actionKey = new NamespacedKey(plugin, "group_action");
    }

    @Override
    public Inventory getInventory() {
        // Returns the inventory from the most recent open call, so it always reflects whichever
        // menu was built last, or null before any menu is opened.
        return inventory;
    }

    public NamespacedKey getGroupKey() {
        return groupKey;
    }

    public NamespacedKey getActionKey() {
        return actionKey;
    }

    public void open(Player player) {
        openMainMenu(player);
    }

    public void openMainMenu(Player player) {
        String title = plugin.getMessageManager().getMessage("groups.title");
        // Passing this as the holder lets a click listener recognise the menu by checking the
        // inventory's holder.
        this.inventory = Bukkit.createInventory(this, 54, plugin.getModernFormatter().tagsToLegacy(title));

        ItemStack grey = createDecoration(Material.GRAY_STAINED_GLASS_PANE);
        ItemStack black = createDecoration(Material.BLACK_STAINED_GLASS_PANE);
        // Frame: slots 0-8 and 45-53 are black. The loop below greys the left column (9, 18, 27,
        // 36) and the right column (17, 26, 35, 44), leaving columns 1-7 of rows 1-4 open.
        for (int i = 0; i < 9; i++) inventory.setItem(i, black);
        for (int i = 45; i < 54; i++) inventory.setItem(i, black);
        for (int i = 9; i < 45; i += 9) {
            inventory.setItem(i, grey);
            inventory.setItem(i + 8, grey);
        }

        List<GroupChat> playerGroups = plugin.getGroupManager().getPlayerGroups(player.getUniqueId());
        // These are the 21 inner slots of rows 1-3. Row 4 (slots 37-43) stays free for buttons, so
        // a player in more than 21 groups sees only the first 21.
        int[] slots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        int gIdx = 0;
        for (GroupChat group : playerGroups) {
            if (gIdx >= slots.length) break;
            Material mat = Material.matchMaterial(group.getIconMaterial());
            // An icon name that doesn't match any material falls back to a writable book, so a bad
            // stored value still shows an item.
            if (mat == null) mat = Material.WRITABLE_BOOK;
            ItemStack item = new ItemStack(mat);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(plugin.getModernFormatter().tagsToLegacy(group.getDisplayName()));
                GroupChat.GroupRank rank = group.getRank(player.getUniqueId());
                // A player with no rank in the group is shown with the plain member rank message.
                String rankName = plugin.getMessageManager().getMessage(rank != null ? rank.getKey() : "groups.rank-member");

                List<String> lore = new ArrayList<>();
                lore.add(plugin.getModernFormatter().tagsToLegacy("&8» &7Name: &e" + group.getName()));
                lore.add(plugin.getModernFormatter().tagsToLegacy("&8» &7Role: " + rankName));
                lore.add(plugin.getModernFormatter().tagsToLegacy("&8» &7Members: &b" + group.getMembers().size()));
                lore.add("");
                // The description block and its trailing blank line are only added when a
                // non-empty description exists.
                if (group.getDescription() != null && !group.getDescription().isEmpty()) {
                    lore.add(plugin.getModernFormatter().tagsToLegacy("&7\"&o" + group.getDescription() + "&7\""));
                    lore.add("");
                }
                lore.add(plugin.getModernFormatter().tagsToLegacy(plugin.getMessageManager().getMessage("groups.item-manage")));

                meta.setLore(lore);
                PersistentDataContainer pdc = meta.getPersistentDataContainer();
                pdc.set(groupKey, PersistentDataType.STRING, group.getName());
                // Clicking a group item is tagged "manage" with the group name, for the handler to
                // open that group's management view.
                pdc.set(actionKey, PersistentDataType.STRING, "manage");
                item.setItemMeta(meta);
            }
            inventory.setItem(slots[gIdx++], item);
        }

        int groupLimit = getGroupLimit(player);
        int ownedGroups = countOwnedGroups(player);
        // Creation is allowed only while owned groups are below the permission limit. For example,
        // with the default limit 2 and 2 owned groups the button becomes a barrier with the
        // limit-reached name.
        boolean canCreate = ownedGroups < groupLimit;

        ItemStack createItem = new ItemStack(canCreate ? Material.EMERALD : Material.BARRIER);
        ItemMeta createMeta = createItem.getItemMeta();
        if (createMeta != null) {
            createMeta.setDisplayName(plugin.getModernFormatter().tagsToLegacy(canCreate ? plugin.getMessageManager().getMessage("groups.create-name") : plugin.getMessageManager().getMessage("groups.limit-reached")));
            List<String> lore = new ArrayList<>();
            lore.add(plugin.getModernFormatter().tagsToLegacy("&7Owned: &e" + ownedGroups + "&8/&e" + groupLimit));
            lore.add("");
            lore.add(plugin.getModernFormatter().tagsToLegacy(plugin.getMessageManager().getMessage("groups.create-lore-click")));
            createMeta.setLore(lore);
            PersistentDataContainer pdc = createMeta.getPersistentDataContainer();
            // The "create" action is set on both the emerald and the barrier, so the limit still
            // has to be checked when the click is handled.
            pdc.set(actionKey, PersistentDataType.STRING, "create");
            createItem.setItemMeta(createMeta);
        }
        inventory.setItem(40, createItem);

        // The discover button has no group, so its group key holds the placeholder "none".
        inventory.setItem(42, createActionButton(Material.COMPASS, "groups.discover-name", "discover", "none"));
        player.openInventory(inventory);
    }

    private ItemStack createDecoration(Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            item.setItemMeta(meta);
        }
        return item;
    }

    public void openGroupManagement(Player player, GroupChat group) {
        String title = plugin.getMessageManager().getMessage("groups.manage-title", "{group}", group.getName());
        this.inventory = Bukkit.createInventory(this, 54, plugin.getModernFormatter().tagsToLegacy(title));

        ItemStack grey = createDecoration(Material.GRAY_STAINED_GLASS_PANE);
        ItemStack black = createDecoration(Material.BLACK_STAINED_GLASS_PANE);
        for (int i = 0; i < 9; i++) inventory.setItem(i, black);
        for (int i = 45; i < 54; i++) inventory.setItem(i, black);
        for (int i = 9; i < 45; i += 9) {
            inventory.setItem(i, grey);
            inventory.setItem(i + 8, grey);
        }

        boolean isAdmin = group.isAdmin(player.getUniqueId());

        // Unlike the main menu, an unknown icon material falls back to a plain book here.
        ItemStack info = new ItemStack(Material.matchMaterial(group.getIconMaterial()) == null ? Material.BOOK : Material.matchMaterial(group.getIconMaterial()));
        ItemMeta infoMeta = info.getItemMeta();
        if (infoMeta != null) {
            infoMeta.setDisplayName(plugin.getModernFormatter().tagsToLegacy(group.getDisplayName()));
            List<String> lore = new ArrayList<>();
            lore.add(plugin.getModernFormatter().tagsToLegacy("&7Public Name: &f" + group.getName()));
            lore.add(plugin.getModernFormatter().tagsToLegacy("&7Privacy: &b" + group.getPrivacy()));
            lore.add(plugin.getModernFormatter().tagsToLegacy("&7Members: &e" + group.getMembers().size()));
            if (!group.getDescription().isEmpty()) {
                lore.add("");
                lore.add(plugin.getModernFormatter().tagsToLegacy("&8\"&7" + group.getDescription() + "&8\""));
            }
            infoMeta.setLore(lore);
            info.setItemMeta(infoMeta);
        }
        inventory.setItem(4, info);

        int[] mSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        int mIdx = 0;
        for (UUID memberUuid : group.getMembers()) {
            if (mIdx >= mSlots.length) break;
            ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();
            if (skullMeta != null) {
                OfflinePlayer member = Bukkit.getOfflinePlayer(memberUuid);
                skullMeta.setOwningPlayer(member);

                // Players the server has no name for are shown by the first 8 characters of their
                // UUID string.
                String name = member.getName() != null ? member.getName() : memberUuid.toString().substring(0, 8);
                skullMeta.setDisplayName(plugin.getModernFormatter().tagsToLegacy("&e" + name));

                GroupChat.GroupRank mRank = group.getRank(memberUuid);
                String mRankName = plugin.getMessageManager().getMessage(mRank != null ? mRank.getKey() : "groups.rank-member");

                List<String> lore = new ArrayList<>();
                lore.add(plugin.getModernFormatter().tagsToLegacy("&7Rank: " + mRankName));

                if (group.isLeader(memberUuid)) lore.add(plugin.getModernFormatter().tagsToLegacy("&6&lFOUNDER"));

                // Promote and kick controls appear only when the viewer is an admin, the member is
                // not the leader and the member is not the viewer. Other heads get no action tags,
                // so clicks on them carry no action.
                if (isAdmin && !group.isLeader(memberUuid) && !memberUuid.equals(player.getUniqueId())) {
                    lore.add("");
                    lore.add(plugin.getModernFormatter().tagsToLegacy("&cLeft-Click to promote"));
                    lore.add(plugin.getModernFormatter().tagsToLegacy("&cRight-Click to kick"));
                    PersistentDataContainer pdc = skullMeta.getPersistentDataContainer();
                    pdc.set(groupKey, PersistentDataType.STRING, group.getName());
                    // The target member's UUID is packed after the colon, so the handler has to
                    // split "member_action:<uuid>" to find whom to promote or kick.
                    pdc.set(actionKey, PersistentDataType.STRING, "member_action:" + memberUuid.toString());
                }
                skullMeta.setLore(lore);
                skull.setItemMeta(skullMeta);
            }
            inventory.setItem(mSlots[mIdx++], skull);
        }

        // Admins get six buttons across row 4, and slot 36 overwrites the grey frame pane there.
        // Non-admins get only the leave button in the centre slot 40.
        if (isAdmin) {
            inventory.setItem(36, createActionButton(Material.PAPER, "groups.requests-name", "view_requests", group.getName()));
            inventory.setItem(37, createActionButton(Material.LIME_DYE, "groups.add-member", "add_member", group.getName()));
            inventory.setItem(38, createActionButton(Material.NAME_TAG, "groups.change-style", "change_style", group.getName()));
            inventory.setItem(39, createActionButton(Material.COMPASS, "groups.privacy-toggle", "toggle_privacy", group.getName()));
            inventory.setItem(41, createActionButton(Material.HOPPER, "groups.auto-msg-toggle", "toggle_automsg", group.getName()));
            inventory.setItem(43, createActionButton(Material.TNT, "groups.delete-group", "delete", group.getName()));
        } else {
            inventory.setItem(40, createActionButton(Material.IRON_DOOR, "groups.leave-group", "leave", group.getName()));
        }

        // The back button replaces the leftmost black pane of the bottom row and carries this
        // group's name.
        inventory.setItem(45, createActionButton(Material.ARROW, "groups.back", "back", group.getName()));
        player.openInventory(inventory);
    }

    public void openDiscoverGroups(Player player) {
        String title = plugin.getMessageManager().getMessage("groups.discover-title");
        inventory = Bukkit.createInventory(this, 54, plugin.getModernFormatter().tagsToLegacy(title));

        ItemStack grey = createDecoration(Material.GRAY_STAINED_GLASS_PANE);
        ItemStack black = createDecoration(Material.BLACK_STAINED_GLASS_PANE);
        for (int i = 0; i < 9; i++) inventory.setItem(i, black);
        for (int i = 45; i < 54; i++) inventory.setItem(i, black);
        for (int i = 9; i < 45; i += 9) {
            inventory.setItem(i, grey);
            inventory.setItem(i + 8, grey);
        }

        // Slots are stepped instead of taken from an array: after each item, reaching the right
        // frame column (slot % 9 == 8) jumps 2 ahead. From 10, after 16 the slot becomes 17 and
        // then 19, after 25 it becomes 28, and after 34 it becomes 37, which ends the loop at 21
        // items.
        int slot = 10;
        for (GroupChat group : plugin.getGroupManager().getGroups().values()) {
            if (slot > 34) break;
            // Groups the player already belongs to are skipped and take no slot.
            if (group.isMember(player.getUniqueId())) continue;

            // Only the exact privacy string "PRIVATE" counts as private. Any other value is listed
            // as public.
            boolean isPrivate = group.getPrivacy().equals("PRIVATE");
            ItemStack item = new ItemStack(isPrivate ? Material.IRON_DOOR : Material.BOOK);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(plugin.getModernFormatter().tagsToLegacy("&e" + group.getDisplayName()));
                List<String> lore = new ArrayList<>();
                lore.add(plugin.getModernFormatter().tagsToLegacy("&7Members: &f" + group.getMembers().size()));
                lore.add(plugin.getModernFormatter().tagsToLegacy("&7Type: " + (isPrivate ? "&cPrivate" : "&aPublic")));
                lore.add("");
                lore.add(plugin.getModernFormatter().tagsToLegacy(isPrivate ? "&bClick to request join" : "&aClick to join!"));
                meta.setLore(lore);

                PersistentDataContainer pdc = meta.getPersistentDataContainer();
                pdc.set(groupKey, PersistentDataType.STRING, group.getName());
                // Private groups are tagged for a join request and public ones for a direct join.
                pdc.set(actionKey, PersistentDataType.STRING, isPrivate ? "request_join" : "join");
                item.setItemMeta(meta);
            }
            inventory.setItem(slot++, item);
            if (slot % 9 == 8) slot += 2;
        }

        inventory.setItem(45, createActionButton(Material.ARROW, "groups.back", "back", "none"));
        player.openInventory(inventory);
    }

    public void openRequestsGUI(Player player, GroupChat group) {
        String title = plugin.getMessageManager().getMessage("groups.requests-title");
        inventory = Bukkit.createInventory(this, 54, plugin.getModernFormatter().tagsToLegacy(title));

        ItemStack grey = createDecoration(Material.GRAY_STAINED_GLASS_PANE);
        ItemStack black = createDecoration(Material.BLACK_STAINED_GLASS_PANE);
        for (int i = 0; i < 9; i++) inventory.setItem(i, black);
        for (int i = 45; i < 54; i++) inventory.setItem(i, black);
        for (int i = 9; i < 45; i += 9) {
            inventory.setItem(i, grey);
            inventory.setItem(i + 8, grey);
        }

        int slot = 10;
        // Uses the same slot stepping as the discover menu, so at most 21 requests are shown.
        for (UUID requesterUuid : group.getPendingRequests()) {
            if (slot > 34) break;
            ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();
            if (skullMeta != null) {
                OfflinePlayer requester = Bukkit.getOfflinePlayer(requesterUuid);
                skullMeta.setOwningPlayer(requester);
                String name = requester.getName() != null ? requester.getName() : requesterUuid.toString().substring(0, 8);
                skullMeta.setDisplayName(plugin.getModernFormatter().tagsToLegacy("&e" + name));
                List<String> lore = new ArrayList<>();
                lore.add(plugin.getModernFormatter().tagsToLegacy("&aLeft-Click to Accept"));
                lore.add(plugin.getModernFormatter().tagsToLegacy("&cRight-Click to Deny"));
                skullMeta.setLore(lore);
                PersistentDataContainer pdc = skullMeta.getPersistentDataContainer();
                pdc.set(groupKey, PersistentDataType.STRING, group.getName());
                // The requester's UUID follows the colon. Accept or deny is left to the click
                // type, as the lore says.
                pdc.set(actionKey, PersistentDataType.STRING, "request_action:" + requesterUuid.toString());
                skull.setItemMeta(skullMeta);
            }
            inventory.setItem(slot++, skull);
            if (slot % 9 == 8) slot += 2;
        }

        inventory.setItem(45, createActionButton(Material.ARROW, "groups.back", "back", group.getName()));
        player.openInventory(inventory);
    }

    /**
     * Builds a named button with both persistent-data tags set. The name comes from the message
     * key, run through the tag formatter.
     */
    private ItemStack createActionButton(Material material, String messageKey, String action, String groupName) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getModernFormatter().tagsToLegacy(plugin.getMessageManager().getMessage(messageKey)));
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            pdc.set(groupKey, PersistentDataType.STRING, groupName);
            pdc.set(actionKey, PersistentDataType.STRING, action);
            item.setItemMeta(meta);
        }
        return item;
    }

    public int getGroupLimit(Player player) {
        // Checks from 10 down to 1 and returns the first permission held, so the highest one wins.
        // A player with limit.3 and limit.5 gets 5. Numbers above 10 are never checked.
        for (int i = 10; i >= 1; i--) {
            if (player.hasPermission("qchat.group.limit." + i)) return i;
        }
        // With no limit permission the default is 2, which is more than a player holding only
        // limit.1 gets.
        return 2;
    }

    public int countOwnedGroups(Player player) {
        int count = 0;
        // Counts every registered group where this player is leader, by scanning all groups on
        // each call.
        for (GroupChat group : plugin.getGroupManager().getGroups().values()) {
            if (group.isLeader(player.getUniqueId())) count++;
        }
        return count;
    }
}
