/*
 * Posts chat lines to a Discord webhook as a hand-built JSON body. isEnabled only reports
 * discord.enabled, and sendMessage checks only the URL: a blank one is skipped silently and a
 * malformed one is logged and skipped. One HttpClient, with a 5-second connect timeout, serves
 * every call, and sending is asynchronous, so the caller never waits for Discord.
 */
package pl.melnoro.qchat.manager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import pl.melnoro.qchat.QChatPlugin;

/**
 * Relays chat lines to the Discord webhook at discord.webhook-url. Both keys are read on every
 * call, so a config reload takes effect at once.
 */
public class DiscordManager {

    private final QChatPlugin plugin;
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    public DiscordManager(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return plugin.getConfigManager().getConfig().getBoolean("discord.enabled", false);
    }

    /**
     * Posts {"username": playerName, "content": message}. The request runs on the HTTP client's
     * own threads; failures are only logged.
     */
    public void sendMessage(String playerName, String message) {
        String url = plugin.getConfigManager().getConfig().getString("discord.webhook-url", "");
        if (url == null || url.isBlank()) return;

        // Both values go through escapeJson so they stay inside their JSON quotes. For example, a
        // name a"b becomes a\"b, and a null name becomes an empty string.
        String body = "{\"username\":\"" + escapeJson(playerName) + "\",\"content\":\"" + escapeJson(message) + "\"}";

        HttpRequest request;
        try {
            // trim drops spaces pasted around the URL. URI.create throws IllegalArgumentException
            // on malformed syntax, and the builder throws it for a scheme other than http or
            // https.
            request = HttpRequest.newBuilder(URI.create(url.trim()))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid discord.webhook-url: " + url);
            return;
        }

        client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .whenComplete((response, error) -> {
                    if (error != null) {
                        plugin.getLogger().warning("Discord webhook failed: " + error.getMessage());
                    } else if (response.statusCode() / 100 != 2) {
                        plugin.getLogger().warning("Discord webhook answered HTTP " + response.statusCode());
                    }
                });
    }

    private static String escapeJson(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default -> {
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
            }
        }
        return sb.toString();
    }
}
