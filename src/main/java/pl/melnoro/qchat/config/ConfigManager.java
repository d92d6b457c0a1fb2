/*
 * Loads and holds the plugin's YAML settings: the main config, plus filters, tags, games,
 * auto-responder and commands files in the data folder, each copied from the bundled resource when
 * absent. The constructor loads them all. reload() rereads them and then asks the plugin and its
 * managers to rebuild what they derive from them. commands.yml maps each group.subcommand path to
 * the name players type, which matchesSubcommand and getSubcommandName resolve, with the built-in
 * name as the fallback.
 */
package pl.melnoro.qchat.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import pl.melnoro.qchat.QChatPlugin;

public class ConfigManager {

    private final QChatPlugin plugin;
    private FileConfiguration config;
    private FileConfiguration filtersConfig;
    /**
     * The file is kept so that saveFiltersConfig writes back to the same file that load() read.
     */
    private File filtersFile;
    private FileConfiguration tagsConfig;
    private FileConfiguration gamesConfig;
    private FileConfiguration autoResponderConfig;
    private FileConfiguration commandsConfig;
    private File commandsFile;

    public ConfigManager(QChatPlugin plugin) {
        this.plugin = plugin;
        load();
        loadTags();
        loadGames();
        loadAutoResponder();
        // Until this runs, commandsConfig is null, and the subcommand lookups treat that as having
        // no renames.
        loadCommands();
    }

    public void load() {
        // saveDefaultConfig writes config.yml only when it is missing; reloadConfig then forces a
        // fresh read from disk so that getConfig returns current values.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        config = plugin.getConfig();

        filtersFile = new File(plugin.getDataFolder(), "filters.yml");
        // The bundled copy is written only on first run, so edited filter lists are never
        // overwritten.
        if (!filtersFile.exists()) {
            plugin.saveResource("filters.yml", false);
        }
        filtersConfig = YamlConfiguration.loadConfiguration(filtersFile);
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public FileConfiguration getFiltersConfig() {
        return filtersConfig;
    }

    public FileConfiguration getTagsConfig() {
        return tagsConfig;
    }

    public FileConfiguration getGamesConfig() {
        return gamesConfig;
    }

    public FileConfiguration getAutoResponderConfig() {
        return autoResponderConfig;
    }

    public FileConfiguration getCommandsConfig() {
        return commandsConfig;
    }

    /**
     * Checks if the given input matches the configured name for a subcommand
     */
    public boolean matchesSubcommand(String input, String group, String defaultSub) {
        // The result is false for null input or before commands.yml is loaded.
        if (input == null || commandsConfig == null)
            return false;
        // This looks up the path group.defaultSub, and a missing entry yields defaultSub itself.
        // So input CLEAR matches qca/clear unless commands.yml sets qca.clear to another word.
        String configured = commandsConfig.getString(group + "." + defaultSub, defaultSub);
        return input.equalsIgnoreCase(configured);
    }

    /**
     * Returns the configured name for a subcommand
     */
    public String getSubcommandName(String group, String defaultSub) {
        if (commandsConfig == null)
            return defaultSub;
        return commandsConfig.getString(group + "." + defaultSub, defaultSub);
    }

    public void saveConfig() {
        plugin.saveConfig();
    }

    public void saveFiltersConfig() {
        // There is nothing to write until load() has set both fields.
        if (filtersConfig == null || filtersFile == null) {
            return;
        }
        try {
            getFiltersConfig().save(filtersFile);
        } catch (IOException ex) {
            // Write failures are logged rather than thrown, so callers carry on with the in-memory
            // state.
            plugin.getLogger().log(Level.SEVERE, "Could not save config to " + filtersFile, ex);
        }
    }

    public void reloadFiltersConfig() {
        if (filtersFile == null) {
            filtersFile = new File(plugin.getDataFolder(), "filters.yml");
        }
        // This rereads from disk and discards any unsaved in-memory filter changes.
        filtersConfig = YamlConfiguration.loadConfiguration(filtersFile);

        Reader defConfigStream = null;
        try {
            InputStream stream = plugin.getResource("filters.yml");
            if (stream != null) {
                defConfigStream = new InputStreamReader(stream, "UTF8");
            }
        } catch (UnsupportedEncodingException ignored) {
        }

        // The jar's filters.yml becomes the defaults layer, so keys deleted from the disk file
        // still resolve to the bundled values. Without a bundled resource, no defaults are set.
        if (defConfigStream != null) {
            YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
            filtersConfig.setDefaults(defConfig);
        }
    }

    public void reload() {
        plugin.reloadConfig();
        this.config = plugin.getConfig();

        // Unlike load(), this does not copy filters.yml from the jar when it is absent, and it
        // does not set filtersFile.
        File filterFile = new File(plugin.getDataFolder(), "filters.yml");
        this.filtersConfig = YamlConfiguration.loadConfiguration(filterFile);

        // The other files are reread before the dependent rebuilds below run.
        loadTags();
        loadGames();
        loadAutoResponder();
        loadCommands();
        // The filter rules, emojis and auto-replies are kept compiled, so they are rebuilt too.
        plugin.reloadFilterRules();
        plugin.getEmojiManager().load();
        // The auto-responder manager may be null, so it is only reloaded when present.
        if (plugin.getAutoResponderManager() != null) plugin.getAutoResponderManager().loadResponses();
    }

    private void loadTags() {
        File file = new File(plugin.getDataFolder(), "tags.yml");
        if (!file.exists()) {
            plugin.saveResource("tags.yml", false);
        }
        this.tagsConfig = YamlConfiguration.loadConfiguration(file);
    }

    private void loadGames() {
        File file = new File(plugin.getDataFolder(), "games.yml");
        if (!file.exists()) {
            plugin.saveResource("games.yml", false);
        }
        this.gamesConfig = YamlConfiguration.loadConfiguration(file);
    }

    private void loadAutoResponder() {
        File file = new File(plugin.getDataFolder(), "auto-responder.yml");
        if (!file.exists()) {
            plugin.saveResource("auto-responder.yml", false);
        }
        this.autoResponderConfig = YamlConfiguration.loadConfiguration(file);
    }

    private void loadCommands() {
        commandsFile = new File(plugin.getDataFolder(), "commands.yml");
        if (!commandsFile.exists()) {
            plugin.saveResource("commands.yml", false);
        }
        this.commandsConfig = YamlConfiguration.loadConfiguration(commandsFile);
    }
}
