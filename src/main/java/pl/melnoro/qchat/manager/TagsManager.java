/*
 * Keeps each online player's active tag id in memory, filled from the database by loadTag and
 * dropped by unloadTag. getUserTagDisplay turns the id into display text from the tags config,
 * returning "" when the module is off, no tag is cached, the tag section is missing or the player
 * lacks its permission. setTag and clearTag update the cache and the database together.
 */
package pl.melnoro.qchat.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;

public class TagsManager {

    private final QChatPlugin plugin;
    private final Map<UUID, String> activeTags = new HashMap<>();

    public TagsManager(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadTag(Player player) {
        String tag = plugin.getDatabaseManager().getActiveTag(player.getUniqueId());
        // A null or empty stored tag is not cached, so the player shows no tag.
        if (tag != null && !tag.isEmpty()) {
            activeTags.put(player.getUniqueId(), tag);
        }
    }

    public void unloadTag(Player player) {
        activeTags.remove(player.getUniqueId());
    }

    public String getUserTagDisplay(Player player) {
        if (!plugin.getConfigManager().getConfig().getBoolean("modules.tags")) return "";
        
        String tagId = activeTags.get(player.getUniqueId());
        if (tagId == null) return "";

        ConfigurationSection section = plugin.getConfigManager().getTagsConfig().getConfigurationSection("tags." + tagId);
        if (section == null) return "";

        String perm = section.getString("permission");
        // A tag with no "permission" key is shown to anyone who has it set.
        if (perm != null && !player.hasPermission(perm)) return "";

        return section.getString("display", "");
    }

    public void setTag(Player player, String tagId) {
        // The id is not checked here; an id missing from the config simply displays as "".
        activeTags.put(player.getUniqueId(), tagId);
        plugin.getDatabaseManager().setActiveTag(player.getUniqueId(), tagId);
    }

    public void clearTag(Player player) {
        activeTags.remove(player.getUniqueId());
        // null is written to the database to clear the stored tag.
        plugin.getDatabaseManager().setActiveTag(player.getUniqueId(), null);
    }
}
