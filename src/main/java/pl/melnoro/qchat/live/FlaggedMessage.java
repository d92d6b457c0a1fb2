/*
 * Holds one chat message with the set of ChatFlag values assigned to it, an optional prefix and an
 * optional highlighted copy of the text for display. Flags sit in an EnumSet, so duplicates
 * collapse and iteration follows the enum declaration order. Adding any flag other than CLEAN
 * drops CLEAN. The display helpers all read that set: the top-priority flag, a joined run of
 * formatted tags and a shortened copy of the raw text.
 */
package pl.melnoro.qchat.live;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

/**
 * Represents a chat message with analysis flags from Live Mode
 */
public class FlaggedMessage {
    
    private final UUID playerUUID;
    private final String playerName;
    private final String message;
    private final Set<ChatFlag> flags;
    /**
     * Epoch milliseconds, captured once when the object is built.
     */
    private final long timestamp;

    private String prefix;
    /**
     * Null until set; getHighlightedMessage falls back to the raw message while it stays null.
     */
    private String highlightedMessage;

    public FlaggedMessage(UUID playerUUID, String playerName, String message) {
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.message = message;
        this.flags = EnumSet.noneOf(ChatFlag.class);
        this.timestamp = System.currentTimeMillis();
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The field itself is returned, not a copy, so changes made through it skip the CLEAN handling
     * in addFlag.
     */
    public Set<ChatFlag> getFlags() {
        return flags;
    }

    /**
     * Adding CLEAN leaves existing flags in place, so CLEAN can sit beside other flags if it is
     * added after them.
     */
    public void addFlag(ChatFlag flag) {
        if (flag != ChatFlag.CLEAN) {
            flags.remove(ChatFlag.CLEAN);
        }
        flags.add(flag);
    }

    public boolean hasFlag(ChatFlag flag) {
        return flags.contains(flag);
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the flag with the largest priority, e.g. {CAPS, SPAM} gives SPAM because 2 > 1; an
     * empty set gives CLEAN.
     */
    public ChatFlag getHighestPriorityFlag() {
        return flags.stream()
                .max((a, b) -> Integer.compare(a.getPriority(), b.getPriority()))
                .orElse(ChatFlag.CLEAN);
    }

    public String getFormattedFlags() {
        // Returns empty text when no flag or only CLEAN is set; otherwise, e.g. {CAPS, MENTION}
        // gives the CAPS tag, a space, then the MENTION tag.
        if (flags.isEmpty() || (flags.size() == 1 && flags.contains(ChatFlag.CLEAN))) {
            return "";
        }
        
        StringBuilder sb = new StringBuilder();
        for (ChatFlag flag : flags) {
            if (flag != ChatFlag.CLEAN) {
                sb.append(flag.format()).append(" ");
            }
        }
        // trim drops the space left after the last tag.
        return sb.toString().trim();
    }

    public String getShortMessage(int maxLength) {
        if (message.length() <= maxLength) {
            return message;
        }
        // The result keeps maxLength characters, ellipsis included: a 20-character message with
        // maxLength 10 becomes its first 7 characters plus "...". With maxLength below 3 and a
        // longer message, the substring end is negative and the call throws.
        return message.substring(0, maxLength - 3) + "...";
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getHighlightedMessage() {
        return highlightedMessage != null ? highlightedMessage : message;
    }

    public void setHighlightedMessage(String highlightedMessage) {
        this.highlightedMessage = highlightedMessage;
    }
}
