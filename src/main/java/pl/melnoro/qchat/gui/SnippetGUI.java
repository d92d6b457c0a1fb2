package pl.melnoro.qchat.gui;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.manager.SnippetManager;

/**
 * Read-only view of an inventory or ender chest snapshot shared in chat with [inv] or [ender] and
 * opened by /qc view <id>. GUIListener cancels every click in it, so nothing can be taken out.
 */
public class SnippetGUI implements InventoryHolder {
    private final QChatPlugin plugin;
    private Inventory inventory;

    public SnippetGUI(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open(Player player, String id) {
        // Ids are made of capitals and digits; a typed lower-case id is accepted too. Snapshots
        // are dropped five minutes after they were made.
        SnippetManager.SnippetData data = plugin.getSnippetManager().getSnippet(id.toUpperCase());
        if (data == null) {
            plugin.getMessageManager().send(player, "sharing.expired", "{id}", id);
            return;
        }

        ItemStack[] contents = data.getContents();
        // Rounded up to whole rows and capped at six: a player inventory (41 slots with armour and
        // off hand) takes 45, an ender chest 27.
        int size = Math.max(9, Math.min(54, ((contents.length + 8) / 9) * 9));
        String title = plugin.getMessageManager().getMessage("sharing.gui-title",
                "{player}", data.getOwnerName(), "{type}", data.getType());
        inventory = Bukkit.createInventory(this, size, plugin.getModernFormatter().tagsToLegacy(title));

        for (int i = 0; i < contents.length && i < size; i++) {
            if (contents[i] != null) {
                // A copy, so the stored snapshot stays as it was.
                inventory.setItem(i, contents[i].clone());
            }
        }

        player.openInventory(inventory);
    }
}
