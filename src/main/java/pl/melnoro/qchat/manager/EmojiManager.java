/*
 * Loads shortcode-to-emoji pairs from emojis.yml in the plugin folder and substitutes them into
 * text. load copies the bundled file if it is absent, reads it, and rebuilds emojiMap with each
 * key wrapped in colons. replaceEmojis then applies every pair to a string while the
 * features.emojis flag is on.
 */
package pl.melnoro.qchat.manager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import pl.melnoro.qchat.QChatPlugin;

public class EmojiManager {

    private final QChatPlugin plugin;
    private final File emojiFile;
    private FileConfiguration emojiConfig;
    private final Map<String, String> emojiMap = new HashMap<>();

    public EmojiManager(QChatPlugin plugin) {
        this.plugin = plugin;
        this.emojiFile = new File(plugin.getDataFolder(), "emojis.yml");
        load();
    }

    public void load() {
        if (!emojiFile.exists()) {
            plugin.saveResource("emojis.yml", false);
        }
        emojiConfig = YamlConfiguration.loadConfiguration(emojiFile);
        emojiMap.clear();

        if (emojiConfig.getConfigurationSection("emojis") != null) {
            for (String key : emojiConfig.getConfigurationSection("emojis").getKeys(false)) {
                // The key heart is stored as ":heart:", so only the colon-wrapped form in text is
                // replaced.
                emojiMap.put(":" + key + ":", emojiConfig.getString("emojis." + key));
            }
        } else {
            // A file with no "emojis" section gets these defaults written and, once saved, is
            // read again.
            addDefaults();
        }
    }

    private void addDefaults() {
        emojiConfig.set("emojis.heart", "\u2764");
        emojiConfig.set("emojis.star", "\u2b50");
        emojiConfig.set("emojis.smile", "\ud83d\ude0a");
        emojiConfig.set("emojis.check", "\u2714");
        emojiConfig.set("emojis.cross", "\u2716");
        emojiConfig.set("emojis.like", "\ud83d\udc4d");
        try {
            emojiConfig.save(emojiFile);
            load();
        } catch (IOException e) {
            // A failed save logs this warning and leaves emojiMap empty until the next load.
            plugin.getLogger().warning("Could not save default emojis.yml");
        }
    }

    public String replaceEmojis(String input) {
        // Null input, or the feature switched off, returns the input unchanged.
        if (input == null || !isEnabled())
            return input;
        String result = input;
        // Replacements run one after another in map order, so text produced by one pair can be
        // matched by a later one.
        for (Map.Entry<String, String> entry : emojiMap.entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public boolean isEnabled() {
        return plugin.getConfigManager().getConfig().getBoolean("features.emojis", true);
    }

    public Map<String, String> getEmojiMap() {
        return emojiMap;
    }
}
