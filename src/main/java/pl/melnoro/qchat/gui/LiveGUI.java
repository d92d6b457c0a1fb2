/*
 * Shows the live-mode flagged message history as player heads in a 54-slot menu, one head per
 * message in list order, with no frame and no click tags. Each head's lore comes from the
 * "gui.live.item-lore" config list, with the time, flags and a shortened message substituted into
 * every line.
 */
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
import org.bukkit.inventory.meta.SkullMeta;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.live.FlaggedMessage;

public class LiveGUI implements InventoryHolder {
    private final QChatPlugin plugin;
    private Inventory inventory;

    public LiveGUI(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open(Player player) {
        String title = plugin.getMessageManager().getMessage("gui.live.title");
        inventory = Bukkit.createInventory(this, 54, plugin.getModernFormatter().tagsToLegacy(title));

        List<FlaggedMessage> history = plugin.getLiveModeManager().getGlobalHistory();
        // Timestamps are shown as hours, minutes and seconds in the JVM's default time zone, with
        // no date.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        int slot = 0;
        for (FlaggedMessage msg : history) {
            // Only the first 54 messages fit. Any later ones in the history are not shown.
            if (slot >= 54) break;
            
            ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) skull.getItemMeta();
            if (meta != null) {
                // The head shows the skin of the player who sent the flagged message.
                meta.setOwningPlayer(Bukkit.getOfflinePlayer(msg.getPlayerUUID()));
                
                String displayName = plugin.getMessageManager().getMessage("gui.live.item-name", "{player}", msg.getPlayerName());
                meta.setDisplayName(plugin.getModernFormatter().tagsToLegacy(displayName));
                
                String flags = msg.getFormattedFlags();
                // The shortened text is built once per message and reused for every lore line.
                String content = msg.getShortMessage(30);
                
                List<String> loreTemplate = plugin.getMessageManager().getConfig().getStringList("gui.live.item-lore");
                List<String> formattedLore = new ArrayList<>();
                for (String line : loreTemplate) {
                    // Placeholders are replaced in order: time, flags, then message. Message text
                    // that itself contains "{time}" or "{flags}" therefore stays literal.
                    formattedLore.add(plugin.getModernFormatter().tagsToLegacy(line
                            .replace("{time}", sdf.format(new Date(msg.getTimestamp())))
                            .replace("{flags}", flags)
                            .replace("{message}", content)));
                }
                meta.setLore(formattedLore);
                skull.setItemMeta(meta);
            }
            inventory.setItem(slot++, skull);
        }
        player.openInventory(inventory);
    }
}
