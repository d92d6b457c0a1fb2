package pl.melnoro.qchat.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import pl.melnoro.qchat.QChatPlugin;

/**
 * Tag picker: one name tag per entry under "tags" in tags.yml, named with the tag's display text
 * and carrying its id as "tag_id", and a barrier carrying "action" = "clear_tag" in the middle of
 * the bottom row. GUIListener handles the clicks.
 */
public class TagsGUI implements InventoryHolder {
    private final QChatPlugin plugin;
    private Inventory inventory;

    public TagsGUI(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open(Player player) {
        ConfigurationSection tags = plugin.getConfigManager().getTagsConfig().getConfigurationSection("tags");
        List<String> ids = new ArrayList<>();
        if (tags != null) {
            for (String id : tags.getKeys(false)) {
                if (tags.getConfigurationSection(id) != null) {
                    ids.add(id);
                }
            }
        }

        // Enough rows for the tags plus one bottom row for the clear item, at most six rows, so
        // no more than 45 tags are shown.
        int tagRows = Math.min(5, (ids.size() + 8) / 9);
        int size = (tagRows + 1) * 9;
        String title = plugin.getMessageManager().getMessage("tags.gui-title");
        inventory = Bukkit.createInventory(this, size, plugin.getModernFormatter().tagsToLegacy(title));

        NamespacedKey tagKey = new NamespacedKey(plugin, "tag_id");
        int slot = 0;
        for (String id : ids) {
            if (slot >= size - 9) break;
            ConfigurationSection section = tags.getConfigurationSection(id);
            String display = section.getString("display", "");
            if (display == null || display.isEmpty()) display = id;

            ItemStack item = createItem(Material.NAME_TAG, display,
                    plugin.getMessageManager().getMessage("tags.gui-lore", "{tag}", id));
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.getPersistentDataContainer().set(tagKey, PersistentDataType.STRING, id);
                item.setItemMeta(meta);
            }
            inventory.setItem(slot++, item);
        }

        ItemStack clear = createItem(Material.BARRIER, plugin.getMessageManager().getMessage("tags.gui-clear"), null);
        ItemMeta clearMeta = clear.getItemMeta();
        if (clearMeta != null) {
            clearMeta.getPersistentDataContainer().set(new NamespacedKey(plugin, "action"), PersistentDataType.STRING, "clear_tag");
            clear.setItemMeta(clearMeta);
        }
        // The middle slot of the bottom row.
        inventory.setItem(size - 5, clear);

        player.openInventory(inventory);
    }

    private ItemStack createItem(Material material, String name, String loreLine) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getModernFormatter().tagsToLegacy(name));
            if (loreLine != null) {
                meta.setLore(List.of(plugin.getModernFormatter().tagsToLegacy(loreLine)));
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}
