/*
 * Builds an 18-slot menu of wool items, each tied to one chat color tag, plus a name-tag item for
 * a custom option and a barrier item for a reset, then opens it for the player. Names and lore
 * come from the message config and pass through the formatter that turns tags into legacy color
 * codes. Each item's lore ends with a line "code:" followed by its value: the color tag, "custom",
 * or an empty string for the reset item.
 */
package pl.melnoro.qchat.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pl.melnoro.qchat.QChatPlugin;

public class ColorGUI implements InventoryHolder {
    private final QChatPlugin plugin;
    private Inventory inventory;

    public ColorGUI(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open(Player player) {
        String title = plugin.getMessageManager().getMessage("gui.color.title");
        // Two rows of nine: slots 0 to 13 hold colors, slots 14 and 16 stay empty, and slots 15
        // and 17 hold the special items.
        inventory = Bukkit.createInventory(this, 18, plugin.getModernFormatter().tagsToLegacy(title));

        // Wool color and tag don't always match by name: light gray wool maps to <gray>, gray wool
        // to <dark_gray>, orange to <gold>, lime to <green> and light blue to <aqua>.
        inventory.setItem(0, createColorItem(Material.WHITE_WOOL, plugin.getMessageManager().getMessage("gui.color.white"), "<white>"));
        inventory.setItem(1, createColorItem(Material.LIGHT_GRAY_WOOL, plugin.getMessageManager().getMessage("gui.color.light-gray"), "<gray>"));
        inventory.setItem(2, createColorItem(Material.GRAY_WOOL, plugin.getMessageManager().getMessage("gui.color.gray"), "<dark_gray>"));
        inventory.setItem(3, createColorItem(Material.BLACK_WOOL, plugin.getMessageManager().getMessage("gui.color.black"), "<black>"));
        inventory.setItem(4, createColorItem(Material.RED_WOOL, plugin.getMessageManager().getMessage("gui.color.red"), "<red>"));
        inventory.setItem(5, createColorItem(Material.ORANGE_WOOL, plugin.getMessageManager().getMessage("gui.color.gold"), "<gold>"));
        inventory.setItem(6, createColorItem(Material.YELLOW_WOOL, plugin.getMessageManager().getMessage("gui.color.yellow"), "<yellow>"));
        inventory.setItem(7, createColorItem(Material.LIME_WOOL, plugin.getMessageManager().getMessage("gui.color.lime"), "<green>"));
        inventory.setItem(8, createColorItem(Material.GREEN_WOOL, plugin.getMessageManager().getMessage("gui.color.green"), "<dark_green>"));
        inventory.setItem(9, createColorItem(Material.LIGHT_BLUE_WOOL, plugin.getMessageManager().getMessage("gui.color.aqua"), "<aqua>"));
        inventory.setItem(10, createColorItem(Material.CYAN_WOOL, plugin.getMessageManager().getMessage("gui.color.dark-aqua"), "<dark_aqua>"));
        inventory.setItem(11, createColorItem(Material.BLUE_WOOL, plugin.getMessageManager().getMessage("gui.color.blue"), "<blue>"));
        inventory.setItem(12, createColorItem(Material.PURPLE_WOOL, plugin.getMessageManager().getMessage("gui.color.dark-purple"), "<dark_purple>"));
        inventory.setItem(13, createColorItem(Material.MAGENTA_WOOL, plugin.getMessageManager().getMessage("gui.color.light-purple"), "<light_purple>"));
        
        // The custom lore list is read raw here and converted to legacy codes inside
        // createSpecialItem.
        inventory.setItem(15, createSpecialItem(Material.NAME_TAG, plugin.getMessageManager().getMessage("gui.color.custom-name"), 
                plugin.getMessageManager().getConfig().getStringList("gui.color.custom-lore"), "custom"));
        // The reset item carries an empty code, so its last lore line reads just "code:".
        inventory.setItem(17, createSpecialItem(Material.BARRIER, plugin.getMessageManager().getMessage("gui.color.reset-name"), 
                plugin.getMessageManager().getConfig().getStringList("gui.color.reset-lore"), ""));

        player.openInventory(inventory);
    }

    /**
     * Every color item shares the same configured lore, so only the display name and the trailing
     * code line differ between them.
     */
    private ItemStack createColorItem(Material mat, String name, String code) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getModernFormatter().tagsToLegacy(name));
            List<String> lore = new ArrayList<>();
            
            List<String> configLore = plugin.getMessageManager().getConfig().getStringList("gui.color.item-lore");
            for (String line : configLore) {
                lore.add(plugin.getModernFormatter().tagsToLegacy(line));
            }
            
            // §0 is the legacy black color code, so this line renders in black; it is appended
            // after the configured lines and is therefore always the final lore line.
            lore.add("§0code:" + code);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Works like createColorItem, but the caller supplies the lore list instead of the shared item
     * lore.
     */
    private ItemStack createSpecialItem(Material mat, String name, List<String> lore, String code) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getModernFormatter().tagsToLegacy(name));
            List<String> formattedLore = new ArrayList<>();
            for(String line : lore) formattedLore.add(plugin.getModernFormatter().tagsToLegacy(line));
            formattedLore.add("§0code:" + code);
            meta.setLore(formattedLore);
            item.setItemMeta(meta);
        }
        return item;
    }
}
