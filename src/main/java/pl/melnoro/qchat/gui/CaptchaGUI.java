/*
 * Builds a 27-slot chest menu where one slot holds a randomly chosen target item and every other
 * slot holds a different material, then opens it and tells the player which item to find. The menu
 * is its own holder, so getInventory returns the inventory from the latest open call, or null
 * before the first one.
 */
package pl.melnoro.qchat.gui;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pl.melnoro.qchat.QChatPlugin;

public class CaptchaGUI implements InventoryHolder {
    private final QChatPlugin plugin;
    private final Random random = new Random();
    private Inventory inventory;
    private final Material[] possibleMaterials = {
        Material.APPLE, Material.IRON_INGOT, Material.GOLD_INGOT, Material.DIAMOND, 
        Material.EMERALD, Material.COAL, Material.BONE, Material.BOOK, Material.SLIME_BALL 
    };

    public CaptchaGUI(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open(Player player) {
        String title = plugin.getMessageManager().getMessage("gui.captcha.title");
        inventory = Bukkit.createInventory(this, 27, plugin.getModernFormatter().tagsToLegacy(title));
        
        // Target and slot are drawn independently; with nine materials, each of the other 26 slots
        // picks from the remaining eight.
        Material target = possibleMaterials[random.nextInt(possibleMaterials.length)];
        int targetSlot = random.nextInt(27);

        for (int i = 0; i < 27; i++) {
            if (i == targetSlot) {
                inventory.setItem(i, createItem(target, true));
            } else {
                Material wrong;
                // Redraws until the material differs from the target, so the target appears in
                // exactly one slot; the loop ends because the array holds other materials.
                do { wrong = possibleMaterials[random.nextInt(possibleMaterials.length)]; }
                while (wrong == target);
                inventory.setItem(i, createItem(wrong, false));
            }
        }
        player.openInventory(inventory);
        
        // For example GOLD_INGOT becomes "gold ingot" for the {item} placeholder.
        String targetName = target.name().toLowerCase().replace("_", " ");
        plugin.getMessageManager().send(player, "captcha.instruction", "{item}", targetName);
    }

    private ItemStack createItem(Material material, boolean correct) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Only the color prefix differs: green for the correct item, gray for the rest.
            meta.setDisplayName(correct ? "§a" + material.name() : "§7" + material.name());
            item.setItemMeta(meta);
        }
        return item;
    }
}
