package pl.melnoro.qchat.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import pl.melnoro.qchat.data.DatabaseManager;

/**
 * Open reports, one paper per report in the order the database returns them, at most 54. The first
 * lore line is always "ID: <id>": GUIListener reads the first line holding "ID:" on a shift-click to
 * resolve the report (a reason may hold "ID:" too) and then opens this GUI again.
 */
public class ReportsGUI implements InventoryHolder {
    private final QChatPlugin plugin;
    private Inventory inventory;

    public ReportsGUI(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open(Player player) {
        String title = plugin.getMessageManager().getMessage("report.gui-title");
        inventory = Bukkit.createInventory(this, 54, plugin.getModernFormatter().tagsToLegacy(title));

        List<DatabaseManager.Report> reports = plugin.getDatabaseManager().getOpenReports();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        int slot = 0;
        for (DatabaseManager.Report report : reports) {
            if (slot >= 54) break;

            ItemStack item = new ItemStack(Material.PAPER);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                String name = plugin.getMessageManager().getMessage("report.gui-item",
                        "{id}", String.valueOf(report.id()), "{target}", report.target());
                meta.setDisplayName(plugin.getModernFormatter().tagsToLegacy(name));

                List<String> lore = new ArrayList<>();
                // Not taken from the language file, so the listener can always find the id.
                lore.add("§7ID: " + report.id());
                for (String line : plugin.getMessageManager().getConfig().getStringList("report.gui-item-lore")) {
                    lore.add(plugin.getModernFormatter().tagsToLegacy(line
                            .replace("{player}", report.reporter())
                            .replace("{target}", report.target())
                            .replace("{reason}", report.reason())
                            .replace("{time}", sdf.format(new Date(report.timestamp())))));
                }
                meta.setLore(lore);
                item.setItemMeta(meta);
            }
            inventory.setItem(slot++, item);
        }

        player.openInventory(inventory);
    }
}
