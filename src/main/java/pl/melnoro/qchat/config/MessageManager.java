/*
 * Loads the player-facing message texts for the configured language into a flat key-to-string map
 * and renders them with placeholder and prefix substitution. load() copies the built-in Polish and
 * English files out of the jar, picks messages/lang_<language>.yml (falling back to lang_pl.yml)
 * and flattens it. The getMessage variants return plain strings, while getComponent and the send
 * methods pass the text to the plugin's modern formatter for parsing and delivery. Calling load()
 * again rebuilds the map, which is how a changed language setting or edited file takes effect.
 */
package pl.melnoro.qchat.config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.libs.kyori.adventure.text.Component;

public class MessageManager {

    private final QChatPlugin plugin;
    /**
     * Nested YAML entries are stored under dotted paths such as a.b; only string values are kept.
     */
    private final Map<String, String> messages = new HashMap<>();
    private FileConfiguration config;
    private String language;

    public MessageManager(QChatPlugin plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        // Save the built-in language files
        saveBuiltInLanguage("pl");
        saveBuiltInLanguage("en");

        // The language comes straight from the main plugin config and defaults to pl.
        language = plugin.getConfig().getString("settings.language", "pl");
        String fileName = "lang_" + language + ".yml";

        File langFile = new File(plugin.getDataFolder(), "messages/" + fileName);
        if (!langFile.exists()) {
            // Fallback to default lang_pl.yml if custom language file doesn't exist
            plugin.getLogger().warning("Language file not found: messages/" + fileName + ". Falling back to lang_pl.yml");
            // A language with no file on disk silently uses the Polish texts after this warning.
            langFile = new File(plugin.getDataFolder(), "messages/lang_pl.yml");
        }

        config = YamlConfiguration.loadConfiguration(langFile);

        // Load all nested keys recursively with flat dot notation
        messages.clear();
        for (String key : config.getKeys(true)) {
            // getKeys(true) walks every nested path. Sections, lists and numbers fail isString and
            // are skipped, so asking for them gives the missing-message text.
            if (config.isString(key)) {
                messages.put(key, config.getString(key));
            }
        }
    }

    /**
     * Save a built-in language file from the JAR
     */
    private void saveBuiltInLanguage(String lang) {
        String fileName = "lang_" + lang + ".yml";
        File file = new File(plugin.getDataFolder(), "messages/" + fileName);
        // The file is written only when it is absent from disk and bundled in the jar, so a
        // missing bundle is skipped instead of reaching saveResource.
        if (!file.exists() && plugin.getResource("messages/" + fileName) != null) {
            plugin.saveResource("messages/" + fileName, false);
        }
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public boolean hasMessage(String key) {
        return messages.containsKey(key);
    }

    public String getMessage(String key) {
        // An unknown key yields a visible &c-coded notice instead of null, so callers never need a
        // null check.
        String msg = messages.getOrDefault(key, "&cMissing message: " + key);
        // The prefix is read from the main config on every call, so it follows config reloads
        // without reloading messages.
        String prefix = plugin.getConfigManager().getConfig().getString("settings.prefix", "");
        msg = msg.replace("{prefix}", prefix);
        return msg;
    }

    public String getMessage(String key, String... placeholders) {
        String msg = messages.getOrDefault(key, "&cMissing message: " + key);
        // placeholders alternate name and value. Given ("{player}", "Steve", "{n}"), every
        // {player} becomes Steve, and {n}, having no value after it, becomes the empty string.
        // Matching is on literal text, not a pattern.
        for (int i = 0; i < placeholders.length; i += 2) {
            String placeholder = placeholders[i];
            String value = (i + 1 < placeholders.length) ? placeholders[i + 1] : "";
            msg = msg.replace(placeholder, value);
        }
        String prefix = plugin.getConfigManager().getConfig().getString("settings.prefix", "");
        // {prefix} is replaced after the placeholders, so a placeholder value that itself contains
        // {prefix} is expanded as well.
        msg = msg.replace("{prefix}", prefix);
        return msg;
    }

    /**
     * Get a message as a Kyori Component
     */
    public Component getComponent(String key) {
        // The fallback uses a <red> tag instead of &c because this text goes through the
        // formatter's parse.
        String msg = messages.getOrDefault(key, "<red>Missing message: " + key);
        String prefix = plugin.getConfigManager().getConfig().getString("settings.prefix", "");
        msg = msg.replace("{prefix}", prefix);
        return plugin.getModernFormatter().parse(msg);
    }

    /**
     * Get a message as a Kyori Component with placeholders
     */
    public Component getComponent(String key, String... placeholders) {
        String msg = messages.getOrDefault(key, "<red>Missing message: " + key);
        for (int i = 0; i < placeholders.length; i += 2) {
            String placeholder = placeholders[i];
            String value = (i + 1 < placeholders.length) ? placeholders[i + 1] : "";
            msg = msg.replace(placeholder, value);
        }
        String prefix = plugin.getConfigManager().getConfig().getString("settings.prefix", "");
        msg = msg.replace("{prefix}", prefix);
        return plugin.getModernFormatter().parse(msg);
    }

    /**
     * Send a message to a player/sender
     */
    public void send(CommandSender sender, String key, String... placeholders) {
        plugin.getModernFormatter().sendMessage(sender, getComponent(key, placeholders));
    }

    /**
     * Send a message to a player
     */
    public void send(Player player, String key, String... placeholders) {
        // This overload is picked when the static type is Player; it renders exactly like the
        // CommandSender one.
        plugin.getModernFormatter().sendMessage(player, getComponent(key, placeholders));
    }

    /**
     * Send a pre-parsed component to a sender
     */
    public void send(CommandSender sender, Component component) {
        plugin.getModernFormatter().sendMessage(sender, component);
    }

    /**
     * Send a pre-parsed component to a player
     */
    public void send(Player player, Component component) {
        plugin.getModernFormatter().sendMessage(player, component);
    }

    /**
     * Send a message to all players
     */
    public void sendAll(String key, String... placeholders) {
        // The component is built once and sent to every audience the formatter's all() returns.
        plugin.getModernFormatter().getAudiences().all().sendMessage(getComponent(key, placeholders));
    }

    /**
     * Send a pre-parsed component to all players
     */
    public void sendAll(Component component) {
        plugin.getModernFormatter().getAudiences().all().sendMessage(component);
    }

    /**
     * Broadcasts a raw string message
     */
    public void broadcast(String message) {
        // Raw text skips the message map and the {prefix} substitution entirely.
        plugin.getModernFormatter().broadcast(message);
    }
}
