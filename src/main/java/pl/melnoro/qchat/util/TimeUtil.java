package pl.melnoro.qchat.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Date and "time ago" texts for the friends list. A time of 0 means never. Dates use the server's
 * time zone.
 */
public final class TimeUtil {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private TimeUtil() {
    }

    /**
     * The day, e.g. "05.03.2025"; "-" for 0.
     */
    public static String formatSince(long epochMs) {
        if (epochMs <= 0) return "-";
        return DATE.format(Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()));
    }

    /**
     * "just now" under a minute (and for times in the future), then "5 min ago", "3 h ago",
     * "1 day ago", "2 days ago"; "never" for 0.
     */
    public static String formatRelative(long epochMs) {
        if (epochMs <= 0) return "never";
        long diff = System.currentTimeMillis() - epochMs;
        if (diff < MINUTE) return "just now";
        if (diff < HOUR) return (diff / MINUTE) + " min ago";
        if (diff < DAY) return (diff / HOUR) + " h ago";
        long days = diff / DAY;
        return days == 1 ? "1 day ago" : days + " days ago";
    }

    /**
     * The same steps in Polish: "przed chwilą", "5 min temu", "3 godz. temu", "1 dzień temu",
     * "2 dni temu"; "nigdy" for 0.
     */
    public static String formatRelativePL(long epochMs) {
        if (epochMs <= 0) return "nigdy";
        long diff = System.currentTimeMillis() - epochMs;
        if (diff < MINUTE) return "przed chwilą";
        if (diff < HOUR) return (diff / MINUTE) + " min temu";
        if (diff < DAY) return (diff / HOUR) + " godz. temu";
        long days = diff / DAY;
        return days == 1 ? "1 dzień temu" : days + " dni temu";
    }
}
