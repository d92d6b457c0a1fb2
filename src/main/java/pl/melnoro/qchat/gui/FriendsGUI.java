/*
 * Fills a 54-slot menu with one player head per friend of the viewer, using the friend manager's
 * map of friend UUIDs to friendship start times, then adds a close button and opens the menu.
 * Online friends get the online lore; offline friends get the offline lore with a last-seen time
 * from the database, phrased in Polish when the configured language is "pl", which is also the
 * default. Each head stores the friend's UUID as a string under the plugin key friend_uuid in its
 * persistent data.
 */
package pl.melnoro.qchat.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.util.TimeUtil;

public class FriendsGUI implements InventoryHolder {
    private final QChatPlugin plugin;
    private Inventory inventory;

    public FriendsGUI(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        String title = plugin.getMessageManager().getMessage("friends.gui-title");
        inventory = Bukkit.createInventory(this, 54, plugin.getModernFormatter().tagsToLegacy(title));
        
        Map<UUID, Long> friends = plugin.getFriendManager().getFriendsWithDates(player.getUniqueId());
        int slot = 0;
        
        String lang = plugin.getConfig().getString("settings.language", "pl");

        for (Map.Entry<UUID, Long> entry : friends.entrySet()) {
            // Only slots 0 to 44 hold friends, leaving the bottom row free; friends past the 45th
            // are skipped, and which ones get skipped depends on the map's iteration order.
            if (slot >= 45) break;
            UUID friendUuid = entry.getKey();
            long since = entry.getValue();
            
            Player onlineFriend = Bukkit.getPlayer(friendUuid);
            boolean online = onlineFriend != null;
            // An offline player may have no stored name, so a null name falls back to "Unknown".
            String name = online ? onlineFriend.getName() : Bukkit.getOfflinePlayer(friendUuid).getName();
            if (name == null) name = "Unknown";

            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(friendUuid));
            meta.setDisplayName(plugin.getModernFormatter().tagsToLegacy(plugin.getMessageManager().getMessage("friends.item-name", "{player}", name)));
            String sinceStr = TimeUtil.formatSince(since);
            
            List<String> lore;
            if (online) {
                lore = plugin.getMessageManager().getConfig().getStringList("friends.item-lore-online");
            } else {
                long lastSeen = plugin.getDatabaseManager().getLastSeen(friendUuid);
                String lastSeenStr = lang.equals("pl") ? TimeUtil.formatRelativePL(lastSeen) : TimeUtil.formatRelative(lastSeen);
                lore = plugin.getMessageManager().getConfig().getStringList("friends.item-lore-offline");
                // {last_seen} is replaced only in the offline lore; {since} is replaced afterwards
                // in whichever list was chosen.
                lore = replacePlaceholders(lore, "{last_seen}", lastSeenStr);
            }

            lore = replacePlaceholders(lore, "{since}", sinceStr);

            List<String> legacyLore = new ArrayList<>();
            for (String line : lore) {
                legacyLore.add(plugin.getModernFormatter().tagsToLegacy(line));
            }

            meta.setLore(legacyLore);
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "friend_uuid"), PersistentDataType.STRING, friendUuid.toString());
            
            head.setItemMeta(meta);
            inventory.setItem(slot++, head);
        }

        ItemStack close = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = close.getItemMeta();
        closeMeta.setDisplayName(plugin.getModernFormatter().tagsToLegacy("<#FF6B6B><bold>Zamknij Menu"));
        close.setItemMeta(closeMeta);
        // Slot 49 is the middle of the bottom row, outside the 0 to 44 range that friends can
        // fill.
        inventory.setItem(49, close);

        player.openInventory(inventory);
    }

    /**
     * Returns a new list rather than editing the given one, replacing every occurrence of the
     * placeholder in each line.
     */
    private List<String> replacePlaceholders(List<String> list, String placeholder, String value) {
        List<String> result = new ArrayList<>();
        for (String s : list) {
            result.add(s.replace(placeholder, value));
        }
        return result;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
