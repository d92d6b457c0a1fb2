/*
 * Stores snapshots of a player's inventory or ender chest under short random ids, for the "/qc
 * view <id>" links that chat builds. Each snapshot is removed by a scheduled task 6000 ticks after
 * it is created, and getSnippet looks ids up until then.
 */
package pl.melnoro.qchat.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

import pl.melnoro.qchat.QChatPlugin;

public class SnippetManager {

    private final QChatPlugin plugin;
    private final Map<String, SnippetData> snippets = new HashMap<>();

    public SnippetManager(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    public String createInventorySnippet(UUID owner, String ownerName, ItemStack[] contents) {
        String id = generateId();
        // Stored with the type label "Inventory"; ender snapshots use "Enderchest".
        snippets.put(id, new SnippetData(owner, ownerName, "Inventory", contents));
        // Automatycznie usuń ekwipunek po 5 minutach (6000 ticków)
        Bukkit.getScheduler().runTaskLater(plugin, () -> snippets.remove(id), 6000L);
        return id;
    }

    public String createEnderSnippet(UUID owner, String ownerName, ItemStack[] contents) {
        String id = generateId();
        snippets.put(id, new SnippetData(owner, ownerName, "Enderchest", contents));
        // Ender chest snapshots get the same 6000-tick lifetime as inventory snapshots.
        Bukkit.getScheduler().runTaskLater(plugin, () -> snippets.remove(id), 6000L);
        return id;
    }

    public SnippetData getSnippet(String id) {
        // Returns null for an unknown id or one whose removal task has already run.
        return snippets.get(id);
    }

    private String generateId() {
        // 6 picks from these 32 symbols give 32^6 = 1,073,741,824 possible ids.
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(alphabet.charAt(ThreadLocalRandom.current().nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    public static class SnippetData {
        private final UUID owner;
        private final String ownerName;
        private final String type;
        private final ItemStack[] contents;
        private final long timestamp;

        public SnippetData(UUID owner, String ownerName, String type, ItemStack[] contents) {
            this.owner = owner;
            this.ownerName = ownerName;
            this.type = type;
            // clone copies only the array, so later changes to the player's slots do not alter the
            // snapshot, but the ItemStack objects themselves are shared.
            this.contents = contents.clone();
            this.timestamp = System.currentTimeMillis();
        }

        public UUID getOwner() { return owner; }
        public String getOwnerName() { return ownerName; }
        public String getType() { return type; }
        public ItemStack[] getContents() { return contents; }
        public long getTimestamp() { return timestamp; }
    }
}
