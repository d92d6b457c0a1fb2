package pl.melnoro.qchat.live;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.util.SmartFilter;

/**
 * Flags chat for Live Mode. A message gets every flag that applies (CAPS, SPAM, FLOOD, FILTER,
 * MENTION), or CLEAN when none does. Only flags are set here; nothing is blocked.
 */
public class LiveChatAnalyzer {

    /**
     * FLOOD: this many messages from one player within FLOOD_WINDOW_MS, counting the current one.
     */
    private static final int FLOOD_MESSAGES = 5;
    private static final long FLOOD_WINDOW_MS = 5000L;

    private static final String HIGHLIGHT_OPEN = "<red><underlined>";
    private static final String HIGHLIGHT_CLOSE = "</underlined></red>";

    private final QChatPlugin plugin;
    private final Map<UUID, History> history = new ConcurrentHashMap<>();

    private static class History {
        String lastMessage;
        final Deque<Long> times = new ArrayDeque<>();
    }

    public LiveChatAnalyzer(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    public FlaggedMessage analyze(UUID playerUUID, String playerName, String message) {
        FlaggedMessage flagged = new FlaggedMessage(playerUUID, playerName, message);
        FileConfiguration config = plugin.getConfigManager().getConfig();

        if (isCaps(config, message)) {
            flagged.addFlag(ChatFlag.CAPS);
        }

        History h = history.computeIfAbsent(playerUUID, k -> new History());
        long now = System.currentTimeMillis();
        synchronized (h) {
            if (h.lastMessage != null && h.lastMessage.trim().equalsIgnoreCase(message.trim())) {
                flagged.addFlag(ChatFlag.SPAM);
            }
            h.lastMessage = message;

            h.times.addLast(now);
            while (!h.times.isEmpty() && now - h.times.peekFirst() > FLOOD_WINDOW_MS) {
                h.times.pollFirst();
            }
            if (h.times.size() >= FLOOD_MESSAGES) {
                flagged.addFlag(ChatFlag.FLOOD);
            }
        }

        SmartFilter filter = plugin.getSmartFilter();
        if (filter != null) {
            SmartFilter.FilterResult result = filter.check(message);
            if (result.isFlagged()) {
                flagged.addFlag(ChatFlag.FILTER);
                if (result.getRule() != null) {
                    flagged.setHighlightedMessage(highlight(message, result.getRule()));
                }
            }
        }

        if (mentionsOnlinePlayer(config, playerUUID, message)) {
            flagged.addFlag(ChatFlag.MENTION);
        }

        if (flagged.getFlags().isEmpty()) {
            flagged.addFlag(ChatFlag.CLEAN);
        }
        return flagged;
    }

    public void clearHistory() {
        history.clear();
    }

    /**
     * Same rule as AsyncChatListener: only messages longer than limits.min-caps-length, and an
     * integer upper-case percentage strictly above limits.caps-percentage (0 or less turns it off).
     */
    private boolean isCaps(FileConfiguration config, String message) {
        int capsLimit = config.getInt("limits.caps-percentage", 50);
        if (capsLimit <= 0) return false;
        int minCapsLen = config.getInt("limits.min-caps-length", 5);
        if (message.length() <= minCapsLen) return false;
        int uppers = 0;
        for (char c : message.toCharArray()) {
            if (Character.isUpperCase(c)) uppers++;
        }
        return uppers * 100 / message.length() > capsLimit;
    }

    /**
     * Same matching as MentionManager: the name (with '@' when mentions.require-at-prefix) anywhere
     * in the message, ignoring case; the sender's own name does not count.
     */
    private boolean mentionsOnlinePlayer(FileConfiguration config, UUID senderUUID, String message) {
        boolean requireAt = config.getBoolean("mentions.require-at-prefix", true);
        String lower = message.toLowerCase();
        for (Player target : Bukkit.getOnlinePlayers()) {
            if (target.getUniqueId().equals(senderUUID)) continue;
            String pattern = (requireAt ? "@" : "") + target.getName().toLowerCase();
            if (lower.contains(pattern)) return true;
        }
        return false;
    }

    /**
     * Wraps every match of the rule's pattern in the original (uncensored) text.
     */
    private String highlight(String message, SmartFilter.FilterRule rule) {
        Matcher matcher = rule.getPattern().matcher(message);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(HIGHLIGHT_OPEN + matcher.group() + HIGHLIGHT_CLOSE));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
