package pl.melnoro.qchat;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.standin.StandInPlayer;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs qChat as a server loads it: the stand-in server in a fresh folder, the plugin enabled from
 * target/classes (plugin.yml and all), then players joined and lines typed.
 */
public abstract class QChatTestBase {

    @TempDir
    protected Path dir;
    protected StandInServer server;
    protected QChatPlugin plugin;

    @BeforeEach
    void startServer() {
        server = new StandInServer(dir.toFile());
        plugin = (QChatPlugin) server.loadPlugin(new File("target/classes"));
    }

    @AfterEach
    void stopServer() {
        server.shutdown();
    }

    /** Stops the server and starts a new one on the same folder, with qChat enabled again. */
    protected void restart() {
        server.shutdown();
        startServer();
    }

    /** Joins a player holding the given permissions, with an empty chat window. */
    protected StandInPlayer join(String name, String... permissions) {
        StandInPlayer player = server.join(name);
        for (String permission : permissions) {
            player.addPermission(permission);
        }
        player.clearReceived();
        return player;
    }

    /** Types a chat line or /command, runs a tick for scheduled work, and returns what the player got. */
    protected List<String> say(StandInPlayer player, String line) {
        player.clearReceived();
        server.chat(player, line);
        server.tick(1);
        return received(player);
    }

    protected static List<String> received(StandInPlayer player) {
        return player.getReceived().stream().map(ChatColor::stripColor).toList();
    }

    protected static boolean saw(StandInPlayer player, String text) {
        return received(player).stream().anyMatch(line -> line.contains(text));
    }

    protected String message(String key, String... placeholders) {
        return ChatColor.stripColor(plugin.getModernFormatter().tagsToLegacy(
                plugin.getMessageManager().getMessage(key, placeholders)));
    }

    /** The first slot of the open top inventory whose item holds this qChat persistent-data string, or -1. */
    protected int slotWith(StandInPlayer player, String key, String value) {
        org.bukkit.inventory.Inventory top = player.getOpenTopInventory();
        for (int slot = 0; top != null && slot < top.getSize(); slot++) {
            org.bukkit.inventory.ItemStack item = top.getItem(slot);
            if (item != null && item.hasItemMeta() && value.equals(item.getItemMeta().getPersistentDataContainer()
                    .get(new org.bukkit.NamespacedKey(plugin, key), org.bukkit.persistence.PersistentDataType.STRING))) {
                return slot;
            }
        }
        return -1;
    }

    /** Clicks the item found by slotWith, runs a tick, and returns what the player got. */
    protected List<String> clickItem(StandInPlayer player, String key, String value, org.bukkit.event.inventory.ClickType type) {
        int slot = slotWith(player, key, value);
        if (slot < 0) {
            throw new AssertionError("No item with " + key + "=" + value + " in the open inventory");
        }
        player.clearReceived();
        player.click(slot, type);
        server.tick(1);
        return received(player);
    }
}
