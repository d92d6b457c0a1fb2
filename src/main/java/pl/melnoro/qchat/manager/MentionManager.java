/*
 * Finds online players named in a chat message by case-insensitive substring match, records each
 * mention in a short per-player history, and alerts the target with a sound and a boss bar unless
 * that sender is muted for them. Mute state per target has three cases: no entry mutes nobody, an
 * empty set mutes everyone, and a non-empty set mutes just the listed senders. Repeated mentions
 * share one boss bar whose count grows. Each new mention restarts the hide timer, and hiding
 * resets the count, bar and task together. All state is in memory and cleanup drops it.
 */
package pl.melnoro.qchat.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import pl.melnoro.qchat.QChatPlugin;

public class MentionManager {

    private final QChatPlugin plugin;

    // An empty set means all mentions are muted for that player
    private final Map<UUID, Set<UUID>> mutedMentions = new ConcurrentHashMap<>();
    /**
     * Counts mentions since the bar was last hidden; the count drives the single or multiple
     * title.
     */
    private final Map<UUID, Integer> pendingMentions = new ConcurrentHashMap<>();
    /**
     * At most one bar and one pending hide task are kept per player; these two maps are cleared
     * together by hideMentionBossBar.
     */
    private final Map<UUID, BossBar> activeBossBars = new ConcurrentHashMap<>();
    private final Map<UUID, BukkitTask> bossBarTasks = new ConcurrentHashMap<>();

    /**
     * Newest first, capped at 20 entries per player.
     */
    private final Map<UUID, List<MentionRecord>> mentionHistory = new ConcurrentHashMap<>();

    public static class MentionRecord {
        public final String senderName;
        public final String message;
        public final long timestamp;

        public MentionRecord(String senderName, String message) {
            this.senderName = senderName;
            this.message = message;
            this.timestamp = System.currentTimeMillis();
        }
    }

    public MentionManager(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return plugin.getConfigManager().getConfig().getBoolean("mentions.enabled", true);
    }

    public boolean requiresAtPrefix() {
        return plugin.getConfigManager().getConfig().getBoolean("mentions.require-at-prefix", true);
    }

    public void processMentions(Player sender, String message) {
        if (!isEnabled()) return;

        boolean requireAt = requiresAtPrefix();

        for (Player target : Bukkit.getOnlinePlayers()) {
            if (target.equals(sender)) continue;

            String pattern = requireAt ? "@" + target.getName() : target.getName();

            if (containsIgnoreCase(message, pattern)) {
                addHistory(target.getUniqueId(), sender.getName(), message);
                notifyMention(sender, target);
            }
        }
    }

    private boolean containsIgnoreCase(String message, String pattern) {
        return message.toLowerCase().contains(pattern.toLowerCase());
    }

    private void notifyMention(Player sender, Player target) {
        if (isMuted(target.getUniqueId(), sender.getUniqueId())) {
            return;
        }
        playMentionSound(target);
        showMentionBossBar(target, sender);
    }

    /**
     * An empty set counts as mute-all and returns true for any sender.
     */
    public boolean isMuted(UUID targetUUID, UUID senderUUID) {
        Set<UUID> muted = mutedMentions.get(targetUUID);
        if (muted == null) return false;
        if (muted.isEmpty()) return true;
        return muted.contains(senderUUID);
    }

    public boolean isAllMuted(UUID playerUUID) {
        Set<UUID> muted = mutedMentions.get(playerUUID);
        return muted != null && muted.isEmpty();
    }

    public void muteAll(UUID playerUUID) {
        mutedMentions.put(playerUUID, new HashSet<>());
    }

    public void unmuteAll(UUID playerUUID) {
        mutedMentions.remove(playerUUID);
    }

    public void muteSender(UUID targetUUID, UUID senderUUID) {
        // Muting everyone already covers this sender, so the empty set is kept.
        if (isAllMuted(targetUUID)) {
            return;
        }
        Set<UUID> muted = mutedMentions.computeIfAbsent(targetUUID, k -> new HashSet<>());
        muted.add(senderUUID);
    }

    public void unmuteSender(UUID targetUUID, UUID senderUUID) {
        Set<UUID> muted = mutedMentions.get(targetUUID);
        // An empty set means everyone is muted; it cannot leave one sender out, so it stays.
        if (muted != null && !muted.isEmpty()) {
            muted.remove(senderUUID);
            // Dropping the entry when the set becomes empty is required, because keeping an empty
            // set would switch the target to mute-all.
            if (muted.isEmpty()) {
                mutedMentions.remove(targetUUID);
            }
        }
    }

    /**
     * Unlike isMuted, this checks only the explicit list and returns false under mute-all.
     */
    public boolean isSenderMuted(UUID targetUUID, UUID senderUUID) {
        Set<UUID> muted = mutedMentions.get(targetUUID);
        if (muted == null) return false;
        return muted.contains(senderUUID);
    }

    /**
     * The configured sound name is upper-cased before lookup, and an unknown name falls back to
     * the note-block pling. Volume and pitch default to 1.0 and 1.5.
     */
    private void playMentionSound(Player player) {
        String soundName = plugin.getConfigManager().getConfig().getString("mentions.sound", "BLOCK_NOTE_BLOCK_PLING");
        float volume = (float) plugin.getConfigManager().getConfig().getDouble("mentions.sound-volume", 1.0);
        float pitch = (float) plugin.getConfigManager().getConfig().getDouble("mentions.sound-pitch", 1.5);

        try {
            Sound sound = Sound.valueOf(soundName.toUpperCase());
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException e) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, volume, pitch);
        }
    }

    private void showMentionBossBar(Player target, Player sender) {
        UUID targetUUID = target.getUniqueId();

        // merge starts the count at 1 and adds 1 for each further mention while the bar is shown.
        int count = pendingMentions.merge(targetUUID, 1, Integer::sum);

        // Cancelling the earlier hide task keeps the bar visible for a full duration after the
        // latest mention.
        BukkitTask existingTask = bossBarTasks.remove(targetUUID);
        if (existingTask != null) {
            existingTask.cancel();
        }

        BossBar bar = activeBossBars.computeIfAbsent(targetUUID, k -> {
            BossBar newBar = Bukkit.createBossBar("", BarColor.YELLOW, BarStyle.SOLID);
            newBar.addPlayer(target);
            return newBar;
        });

        String title = formatMentionTitle(count, sender.getName());
        bar.setTitle(plugin.getModernFormatter().tagsToLegacy(title));
        bar.setVisible(true);

        double durationSeconds = plugin.getConfigManager().getConfig().getDouble("mentions.bossbar-duration", 2.5);
        // Seconds become server ticks at 20 per second, so the default 2.5 gives 50 ticks. The
        // cast drops the fraction, for example 0.04 seconds gives 0 ticks.
        long durationTicks = (long) (durationSeconds * 20);

        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin,
                () -> hideMentionBossBar(targetUUID), durationTicks);

        bossBarTasks.put(targetUUID, task);
    }

    /**
     * A count of 1 names the sender. Higher counts show only the number, for example "3", and
     * leave out who sent them.
     */
    private String formatMentionTitle(int count, String lastSender) {
        String template;
        if (count == 1) {
            template = plugin.getMessageManager().getMessage("mentions.bossbar-single",
                    "{sender}", lastSender);
        } else {
            template = plugin.getMessageManager().getMessage("mentions.bossbar-multiple",
                    "{count}", String.valueOf(count));
        }
        return template;
    }

    /**
     * Removes the count, the bar and the task, so the next mention starts again from 1 with a new
     * bar. It is called both by the scheduled task and on disconnect or cleanup.
     */
    private void hideMentionBossBar(UUID playerUUID) {
        pendingMentions.remove(playerUUID);
        BossBar bar = activeBossBars.remove(playerUUID);
        if (bar != null) {
            bar.setVisible(false);
            bar.removeAll();
        }
        BukkitTask task = bossBarTasks.remove(playerUUID);
        if (task != null) {
            task.cancel();
        }
    }

    public void handleDisconnect(Player player) {
        hideMentionBossBar(player.getUniqueId());
    }

    public void cleanup() {
        // The keys are copied because hideMentionBossBar removes entries from activeBossBars
        // during the loop.
        for (UUID uuid : new ArrayList<>(activeBossBars.keySet())) {
            hideMentionBossBar(uuid);
        }
        mutedMentions.clear();
        pendingMentions.clear();
        mentionHistory.clear();
    }

    private void addHistory(UUID playerUUID, String senderName, String message) {
        List<MentionRecord> history = mentionHistory.computeIfAbsent(playerUUID,
                k -> Collections.synchronizedList(new ArrayList<>()));
        // Inserting at index 0 keeps the newest first. The 21st record pushes out the oldest, so
        // the size stays at 20.
        history.add(0, new MentionRecord(senderName, message));
        if (history.size() > 20) {
            history.remove(history.size() - 1);
        }
    }

    public List<MentionRecord> getHistory(UUID playerUUID) {
        // Returns the stored list itself, not a copy, or an empty immutable list when the player
        // has no history.
        return mentionHistory.getOrDefault(playerUUID, Collections.emptyList());
    }

    /**
     * Returns an empty set both when nothing is muted and when everything is muted, so callers
     * need isAllMuted to tell these apart. The returned view is read-only.
     */
    public Set<UUID> getMutedSenders(UUID playerUUID) {
        Set<UUID> muted = mutedMentions.get(playerUUID);
        if (muted == null) return Collections.emptySet();
        return Collections.unmodifiableSet(muted);
    }
}
