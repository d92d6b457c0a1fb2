package pl.melnoro.qchat.live;

/**
 * Represents a flag that can be assigned to a chat message by the auto-analyzer
 */
public enum ChatFlag {
    
    /**
     * Priority decides the highest flag; CLEAN has 0, so any real flag outranks it. CAPS and
     * MENTION tie at 1, and SPAM and FLOOD tie at 2.
     */
    CAPS("⚠", "CAPS", "yellow", 1),
    SPAM("🔁", "SPAM", "gold", 2),
    FLOOD("💧", "FLOOD", "aqua", 2),
    FILTER("🚫", "FILTER", "red", 3),
    MENTION("@", "MENTION", "light_purple", 1),
    CLEAN("✅", "CLEAN", "green", 0);

    private final String icon;
    private final String label;
    private final String colorTag;
    private final int priority; // Higher = more important

    ChatFlag(String icon, String label, String colorTag, int priority) {
        this.icon = icon;
        this.label = label;
        this.colorTag = colorTag;
        this.priority = priority;
    }

    public String getIcon() { return icon; }
    public String getLabel() { return label; }
    public String getColorTag() { return colorTag; }
    public int getPriority() { return priority; }

    /**
     * Returns formatted MiniMessage tag for this flag
     */
    public String format() {
        // For CAPS this gives "<yellow>[⚠ CAPS]</yellow>", with the colour tag both opening and
        // closing the text.
        return "<" + colorTag + ">[" + icon + " " + label + "]</" + colorTag + ">";
    }
}
