/*
 * Tracks which admins have live mode on, sends each analyzed chat message to them through the
 * overlay renderer, and keeps a bounded history of flagged messages. processMessage is the data
 * path. LiveChatAnalyzer builds a FlaggedMessage, and results without CLEAN go to the front of
 * globalHistory. Each online live admin then gets the message appended to a per-admin buffer,
 * which is trimmed to the configured size before rendering. enableLive and disableLive keep three
 * UUID-keyed collections in step: the live set, the buffers and an optional auto-timeout task. A
 * separate spy set is toggled on its own and is read nowhere else in this class.
 */
package pl.melnoro.qchat.live;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import pl.melnoro.qchat.QChatPlugin;

public class LiveModeManager {

    private final QChatPlugin plugin;
    private final LiveChatAnalyzer analyzer;
    private final LiveOverlayRenderer renderer;
    
    private final Set<UUID> liveAdmins = ConcurrentHashMap.newKeySet();
    /**
     * Per-admin window of the newest messages, oldest at index 0; it is what the renderer
     * receives.
     */
    private final Map<UUID, List<FlaggedMessage>> messageBuffer = new ConcurrentHashMap<>();
    /**
     * Holds at most one pending auto-timeout task per admin UUID.
     */
    private final Map<UUID, BukkitTask> timeoutTasks = new ConcurrentHashMap<>();

    public LiveModeManager(QChatPlugin plugin) {
        this.plugin = plugin;
        this.analyzer = new LiveChatAnalyzer(plugin);
        this.renderer = new LiveOverlayRenderer(plugin);
    }

    public boolean isEnabled() {
        // A missing key counts as enabled.
        return plugin.getConfigManager().getConfig().getBoolean("live.enabled", true);
    }

    public boolean isLive(Player player) {
        return liveAdmins.contains(player.getUniqueId());
    }

    public boolean enableLive(Player admin) {
        if (!isEnabled()) {
            return false;
        }
        int maxAdmins = plugin.getConfigManager().getConfig().getInt("live.max-admins", 2);
        // An admin already in the set passes even at the cap: with max 2 and two admins live, a
        // third is refused but either of the two is accepted again.
        if (liveAdmins.size() >= maxAdmins && !liveAdmins.contains(admin.getUniqueId())) {
            return false;
        }
        liveAdmins.add(admin.getUniqueId());
        // Re-enabling replaces any existing buffer with an empty list.
        messageBuffer.put(admin.getUniqueId(), new ArrayList<>());
        int timeoutSeconds = plugin.getConfigManager().getConfig().getInt("live.auto-timeout-seconds", 600);
        // Zero or a negative value turns the auto-timeout off. Seconds are converted to ticks at
        // 20 per second, so the default 600 fires after 12000 ticks.
        if (timeoutSeconds > 0) {
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                disableLive(admin);
                if (admin.isOnline()) {
                    plugin.getMessageManager().send(admin, "live.auto-timeout");
                }
            }, timeoutSeconds * 20L);
            // A task already stored for this admin is cancelled, so re-enabling restarts the
            // countdown instead of leaving two tasks queued.
            BukkitTask previous = timeoutTasks.put(admin.getUniqueId(), task);
            if (previous != null) {
                previous.cancel();
            }
        }
        return true;
    }
    /**
     * Works whether or not the admin was live: removing absent keys does nothing, and a missing
     * task comes back null.
     */
    public void disableLive(Player admin) {
        liveAdmins.remove(admin.getUniqueId());
        messageBuffer.remove(admin.getUniqueId());
        renderer.handleDisconnect(admin);
        BukkitTask task = timeoutTasks.remove(admin.getUniqueId());
        if (task != null) {
            task.cancel();
        }
    }
    /**
     * Returns the new state: false after switching off, otherwise enableLive's result, which is
     * false when the request is refused.
     */
    public boolean toggleLive(Player admin) {
        if (isLive(admin)) {
            disableLive(admin);
            return false;
        } else {
            return enableLive(admin);
        }
    }

    /**
     * Newest first, holding only messages whose flags lack CLEAN and capped at MAX_HISTORY
     * entries.
     */
    private final List<FlaggedMessage> globalHistory = Collections.synchronizedList(new ArrayList<>());
    private static final int MAX_HISTORY = 54; 

    public List<FlaggedMessage> getGlobalHistory() {
        // A snapshot copy, so callers can iterate without holding the synchronized list's lock.
        return new ArrayList<>(globalHistory);
    }

    public void processMessage(UUID playerUUID, String playerName, String message) {
        processMessage(playerUUID, playerName, message, null);
    }

    /**
     * prefix may be null; the renderer then uses an empty string.
     */
    public void processMessage(UUID playerUUID, String playerName, String message, String prefix) {
        FlaggedMessage flagged = analyzer.analyze(playerUUID, playerName, message);
        flagged.setPrefix(prefix);
        
        if (!flagged.getFlags().contains(ChatFlag.CLEAN)) {
            globalHistory.add(0, flagged);
            // Inserting at index 0 and then dropping the last element means the 55th entry pushes
            // out the oldest one.
            if (globalHistory.size() > MAX_HISTORY) {
                globalHistory.remove(globalHistory.size() - 1);
            }
        }

        // History is updated even when no admin is live; only the per-admin rendering below is
        // skipped.
        if (liveAdmins.isEmpty()) return;
        int maxShown = plugin.getConfigManager().getConfig().getInt("live.messages-shown", 3);
        
        for (UUID adminUUID : liveAdmins) {
            Player admin = Bukkit.getPlayer(adminUUID);
            if (admin != null && admin.isOnline()) {
                // computeIfAbsent covers a live admin that has no buffer entry.
                List<FlaggedMessage> buffer = messageBuffer.computeIfAbsent(adminUUID, k -> new ArrayList<>());
                // The same FlaggedMessage instance goes into every admin's buffer.
                buffer.add(flagged);
                // With maxShown 3, a fourth message evicts the entry at index 0, the oldest.
                while (buffer.size() > maxShown) {
                    buffer.remove(0);
                }
                renderer.render(admin, buffer);
            } else {
                // Removing while iterating is allowed because the set is backed by
                // ConcurrentHashMap. Only the live set is touched here; the admin's buffer and
                // timeout entries are left as they are.
                liveAdmins.remove(adminUUID);
            }
        }
    }
    public int getLiveCount() {
        return liveAdmins.size();
    }

    public int getMaxLiveAdmins() {
        return plugin.getConfigManager().getConfig().getInt("live.max-admins", 2);
    }

    /**
     * A disconnect ends live mode as disableLive does, timeout task and buffer included.
     */
    public void handleDisconnect(Player player) {
        disableLive(player);
    }

    public void cleanup() {
        // Iterates a copy because disableLive removes from liveAdmins. UUIDs Bukkit cannot resolve
        // are skipped, so the clears and cancels below handle what they left.
        for (UUID uuid : new ArrayList<>(liveAdmins)) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                disableLive(p);
            }
        }
        liveAdmins.clear();
        messageBuffer.clear();
        renderer.cleanup();
        analyzer.clearHistory();
        
        for (BukkitTask task : timeoutTasks.values()) {
            task.cancel();
        }
        timeoutTasks.clear();
    }

    /**
     * Returns a new HashSet of the admins Bukkit can still resolve, leaving out any it cannot
     * find.
     */
    public Set<Player> getLiveAdmins() {
        Set<Player> admins = new HashSet<>();
        for (UUID uuid : liveAdmins) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                admins.add(p);
            }
        }
        return admins;
    }
    public LiveChatAnalyzer getAnalyzer() {
        return analyzer;
    }

    public LiveOverlayRenderer getRenderer() {
        return renderer;
    }

    
    private final Set<UUID> spyAdmins = ConcurrentHashMap.newKeySet();

    public boolean isSpying(UUID uuid) {
        return spyAdmins.contains(uuid);
    }

    /**
     * Returns true when spying has just been switched on.
     */
    public boolean toggleSpy(Player player) {
        if (spyAdmins.contains(player.getUniqueId())) {
            spyAdmins.remove(player.getUniqueId());
            return false;
        } else {
            spyAdmins.add(player.getUniqueId());
            return true;
        }
    }

    public Set<UUID> getSpyAdmins() {
        // The backing set itself is returned, not a copy.
        return spyAdmins;
    }
}
