/*
 * Shows a player's mention history in a 27-slot menu: every slot is first filled with grey panes,
 * then up to 7 paper items go into the middle row, slots 10 to 16. Each item is named after the
 * sender, and its three lore lines give the time, a label and the message text, all from message
 * templates.
 */
package pl.melnoro.qchat.gui;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.manager.MentionManager;

public class MentionsGUI implements InventoryHolder {

    private final QChatPlugin plugin;
    private Inventory inventory;

    public MentionsGUI(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open(Player player) {
        String title = plugin.getMessageManager().getMessage("mentions.gui-title");
        inventory = Bukkit.createInventory(this, 27,
                plugin.getModernFormatter().tagsToLegacy(title));

        List<MentionManager.MentionRecord> history = plugin.getMentionManager().getHistory(player.getUniqueId());
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // The filler covers every slot, including the ones later overwritten by mention items.
        for (int i = 0; i < 27; i++)
            inventory.setItem(i, filler);

        // Mentions start at slot 10, the first slot of the middle row after the left filler pane.
        int slot = 10;
        for (MentionManager.MentionRecord record : history) {
            if (slot > 16)
                break;
            // The raw template is passed to createItem, which applies the tag formatter to the
            // name.
            String itemTitle = plugin.getMessageManager().getMessage("mentions.gui-item", "{sender}",
                    record.senderName);
            ItemStack item = createItem(Material.PAPER, itemTitle);
            ItemMeta meta = item.getItemMeta();

            // Each lore line is formatted separately, and List.of gives a fixed three-line lore.
            List<String> lore = List.of(
                    plugin.getModernFormatter().tagsToLegacy(plugin.getMessageManager().getMessage("mentions.gui-time",
                            "{time}", sdf.format(new Date(record.timestamp)))),
                    plugin.getModernFormatter()
                            .tagsToLegacy(plugin.getMessageManager().getMessage("mentions.gui-message-label")),
                    plugin.getModernFormatter().tagsToLegacy(plugin.getMessageManager().getMessage("mentions.gui-message-text", "{message}", record.message)));

            meta.setLore(lore);
            item.setItemMeta(meta);
            inventory.setItem(slot++, item);
            // After the seventh item the slot reaches 17 and the loop stops, so mentions beyond
            // seven are not shown.
            if (slot == 17)
                break;
        }

        player.openInventory(inventory);
    }

    /**
     * Creates an item of the given material named with the formatted text. The filler uses a
     * single space so its name shows as blank.
     */
    private ItemStack createItem(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getModernFormatter().tagsToLegacy(name));
            item.setItemMeta(meta);
        }
        return item;
    }
}
