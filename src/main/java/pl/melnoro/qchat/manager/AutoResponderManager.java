/*
 * Matches chat messages against regex triggers read from the "rules" section of the auto-responder
 * config, and answers the player with the response of a matching rule. loadResponses rebuilds the
 * rule map from config, both at construction and whenever it is called again. checkAndRespond
 * walks that map for each message and reports whether a reply was sent, so the caller can treat
 * the message as handled.
 */
package pl.melnoro.qchat.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;

public class AutoResponderManager {

    private final QChatPlugin plugin;
    private final Map<String, AutoResponse> responses = new HashMap<>();

    public AutoResponderManager(QChatPlugin plugin) {
        this.plugin = plugin;
        loadResponses();
    }

    /**
     * Clearing first means rules removed from the config disappear on reload, and a missing
     * "rules" section leaves no rules at all.
     */
    public void loadResponses() {
        responses.clear();
        ConfigurationSection section = plugin.getConfigManager().getAutoResponderConfig()
                .getConfigurationSection("rules");
        if (section == null)
            return;

        for (String key : section.getKeys(false)) {
            ConfigurationSection ruleSection = section.getConfigurationSection(key);
            if (ruleSection == null)
                continue;

            List<String> triggers = ruleSection.getStringList("triggers");
            String response = ruleSection.getString("response", "");

            List<Pattern> patterns = new ArrayList<>();
            for (String trigger : triggers) {
                try {
                    // Triggers are checked with find(), so they match anywhere in the message:
                    // "hi" also matches "this".
                    patterns.add(Pattern.compile(trigger, Pattern.CASE_INSENSITIVE));
                } catch (Exception e) {
                    // If regex is broken, just treat it as a strict string
                    patterns.add(Pattern.compile(Pattern.quote(trigger), Pattern.CASE_INSENSITIVE));
                }
            }

            responses.put(key, new AutoResponse(patterns, response));
        }
    }

    public boolean checkAndRespond(Player player, String message) {
        if (!plugin.getConfigManager().getConfig().getBoolean("modules.auto-responder", true))
            return false;

        // HashMap iteration order is unspecified, so when two rules match the same message, which
        // response is sent is not fixed.
        for (AutoResponse auto : responses.values()) {
            for (Pattern p : auto.patterns) {
                if (p.matcher(message).find()) {
                    plugin.getModernFormatter().sendMessage(player, auto.response);
                    return true; // Handled
                }
            }
        }

        return false;
    }

    private static class AutoResponse {
        List<Pattern> patterns;
        String response;

        AutoResponse(List<Pattern> patterns, String response) {
            this.patterns = patterns;
            this.response = response;
        }
    }
}
