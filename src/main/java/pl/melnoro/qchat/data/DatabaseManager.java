/*
 * Keeps the plugin's persistent records in one SQLite file behind one JDBC connection, which the
 * constructor opens and gives its schema. Database methods check the connection first and return
 * 0, null, false or an empty collection when it is missing, whether it failed to open or was
 * closed. SQL errors are logged as warnings and not thrown. Statements this class issues after
 * construction run inside its synchronized methods, so one thread at a time uses the shared
 * connection. User settings pass through the per-player cache; punishments, chat lines, friends
 * and reports go straight to their tables.
 */
package pl.melnoro.qchat.data;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import pl.melnoro.qchat.QChatPlugin;

/**
 * One SQLite connection to database.db in the data folder, shared with GroupManager. Users,
 * punishments, the chat log, friends and reports live here; the group tables are created here and
 * used by GroupManager.
 *
 * Online players' user rows are cached between loadUser and unloadUser. Setters write both the
 * database and the cache; getters for a player who is not cached read the database.
 */
public class DatabaseManager {

    private final QChatPlugin plugin;
    /**
     * Read and written by getters and setters outside the lock, hence a concurrent map.
     */
    private final Map<UUID, UserData> users = new ConcurrentHashMap<>();
    /**
     * Null until connect succeeds and again after close; every query method tests it before use.
     */
    private Connection connection;

    /**
     * One open row of the reports table as returned by getOpenReports; timestamp is epoch ms when
     * it was filed.
     */
    public record Report(int id, String reporter, String target, String reason, long timestamp) {}

    /**
     * A cached copy of one users row. Setters change these fields outside the lock while other
     * threads read them, hence volatile. A null string means unset.
     */
    private static class UserData {
        volatile String nickname;
        volatile String chatColor;
        volatile String activeTag;
        volatile boolean shadowbanned;
    }

    public DatabaseManager(QChatPlugin plugin) {
        this.plugin = plugin;
        // The database is opened at once, so the manager is either usable or in its closed state
        // as soon as it exists.
        connect();
    }

    private void connect() {
        File folder = plugin.getDataFolder();
        // A failed mkdirs is only logged; the open below is still tried and lands in the catch if
        // it fails.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().severe("Could not create the data folder " + folder);
        }
        File file = new File(folder, "database.db");
        try {
            // Plugin class loaders do not always see the driver through ServiceLoader.
            Class.forName("org.sqlite.JDBC");
            // SQLite creates database.db when it does not exist yet.
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            // Every statement there is CREATE ... IF NOT EXISTS, so existing data survives each
            // restart.
            createTables();
        } catch (ClassNotFoundException | SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not open the database " + file, e);
            // Also closes a connection that opened before createTables failed, and leaves the
            // field null so every later call takes its empty path.
            close();
        }
    }

    private void createTables() throws SQLException {
        try (Statement st = connection.createStatement()) {
            // One row per UUID; shadowbanned holds 0 or 1 and last_seen is epoch ms, 0 for a
            // player never seen.
            st.execute("CREATE TABLE IF NOT EXISTS users ("
                    + "uuid TEXT PRIMARY KEY, "
                    + "nickname TEXT, "
                    + "chat_color TEXT, "
                    + "active_tag TEXT, "
                    + "shadowbanned INTEGER NOT NULL DEFAULT 0, "
                    + "last_seen INTEGER NOT NULL DEFAULT 0)");
            // Punishments keep their history: rows are marked inactive, never deleted. expiry is
            // epoch ms or -1 for permanent.
            st.execute("CREATE TABLE IF NOT EXISTS punishments ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "uuid TEXT NOT NULL, "
                    + "type TEXT NOT NULL, "
                    + "reason TEXT, "
                    + "expiry INTEGER NOT NULL, "
                    + "created_at INTEGER NOT NULL, "
                    + "active INTEGER NOT NULL DEFAULT 1)");
            // Serves the lookups by uuid and type in deactivate, getActivePunishment and
            // getPunishmentReason.
            st.execute("CREATE INDEX IF NOT EXISTS idx_punishments_uuid_type ON punishments (uuid, type)");
            st.execute("CREATE TABLE IF NOT EXISTS chat_logs ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "uuid TEXT NOT NULL, "
                    + "name TEXT NOT NULL, "
                    + "message TEXT NOT NULL, "
                    + "timestamp INTEGER NOT NULL)");
            // A friendship is one row with the two UUIDs in sorted order, see friendPair.
            st.execute("CREATE TABLE IF NOT EXISTS friends ("
                    + "player1 TEXT NOT NULL, "
                    + "player2 TEXT NOT NULL, "
                    + "since INTEGER NOT NULL, "
                    + "UNIQUE (player1, player2))");
            // Requests are directional, so A to B and B to A are separate rows; the unique pair
            // lets INSERT OR REPLACE refresh an existing one.
            st.execute("CREATE TABLE IF NOT EXISTS friend_requests ("
                    + "sender TEXT NOT NULL, "
                    + "receiver TEXT NOT NULL, "
                    + "timestamp INTEGER NOT NULL, "
                    + "UNIQUE (sender, receiver))");
            // Reports store player names, not UUIDs; resolved stays 0 until resolveReport sets it.
            st.execute("CREATE TABLE IF NOT EXISTS reports ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "reporter TEXT NOT NULL, "
                    + "target TEXT NOT NULL, "
                    + "reason TEXT, "
                    + "timestamp INTEGER NOT NULL, "
                    + "resolved INTEGER NOT NULL DEFAULT 0)");
            // Only the schema of the three group tables is set here; this class runs no queries on
            // them.
            st.execute("CREATE TABLE IF NOT EXISTS groups ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT NOT NULL, "
                    + "display_name TEXT, "
                    + "creator_uuid TEXT, "
                    + "description TEXT DEFAULT '', "
                    + "icon_material TEXT DEFAULT 'WRITABLE_BOOK', "
                    + "privacy TEXT DEFAULT 'PRIVATE', "
                    + "created_at INTEGER)");
            st.execute("CREATE TABLE IF NOT EXISTS group_members ("
                    + "group_id INTEGER NOT NULL, "
                    + "player_uuid TEXT NOT NULL, "
                    + "is_admin BOOLEAN NOT NULL DEFAULT 0, "
                    + "rank TEXT, "
                    + "UNIQUE (group_id, player_uuid))");
            st.execute("CREATE TABLE IF NOT EXISTS group_requests ("
                    + "group_id INTEGER NOT NULL, "
                    + "player_uuid TEXT NOT NULL, "
                    + "timestamp INTEGER, "
                    + "UNIQUE (group_id, player_uuid))");
        }
    }

    /**
     * The shared connection, or null if the database could not be opened. Callers must not close
     * it.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Synchronized, so no statement of this class is running when the connection is closed.
     * Emptying the cache first makes later getters fall through to readUser, which returns null.
     */
    public synchronized void close() {
        users.clear();
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Could not close the database", e);
        }
        // Nulling the field makes a second close a no-op.
        connection = null;
    }

    // --- Users ---

    /**
     * Caches the player's row until unloadUser. A player without a row is cached with empty values.
     */
    public synchronized void loadUser(UUID uuid) {
        // readUser returns null for no row, a missing connection or an error alike; in each case
        // an empty UserData is cached, so getters give null or false until a setter fills it.
        UserData data = readUser(uuid);
        users.put(uuid, data != null ? data : new UserData());
    }

    public void unloadUser(UUID uuid) {
        // After removal every getter for this player queries the database again on each call.
        users.remove(uuid);
    }

    public synchronized void updateLastSeen(UUID uuid) {
        if (connection == null) return;
        // For a new player this inserts a row with only uuid and last_seen; for an existing row
        // only last_seen changes and the other columns stay.
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO users (uuid, last_seen) VALUES (?, ?) "
                        + "ON CONFLICT (uuid) DO UPDATE SET last_seen = excluded.last_seen")) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            logError("update last seen", e);
        }
    }

    /**
     * Epoch ms of the last join or quit, or 0 if the player was never seen.
     */
    public synchronized long getLastSeen(UUID uuid) {
        if (connection == null) return 0L;
        try (PreparedStatement ps = connection.prepareStatement("SELECT last_seen FROM users WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            logError("read last seen", e);
            return 0L;
        }
    }

    public String getNickname(UUID uuid) {
        // From the cache for loaded players; otherwise a fresh query on each call, null when there
        // is no row.
        UserData data = cachedOrRead(uuid);
        return data != null ? data.nickname : null;
    }

    /**
     * Null or "" clears the nickname.
     */
    public void setNickname(UUID uuid, String nickname) {
        // emptyToNull makes "" and null both store SQL NULL, so the getter returns null and never
        // "".
        String value = emptyToNull(nickname);
        writeUserColumn(uuid, "nickname", value);
        // Only players loaded by loadUser have a cache entry; anyone else is read fresh on the
        // next get, so nothing else needs updating.
        UserData data = users.get(uuid);
        if (data != null) data.nickname = value;
    }

    public String getChatColor(UUID uuid) {
        UserData data = cachedOrRead(uuid);
        return data != null ? data.chatColor : null;
    }

    /**
     * Null or "" clears the colour.
     */
    public void setChatColor(UUID uuid, String color) {
        String value = emptyToNull(color);
        writeUserColumn(uuid, "chat_color", value);
        UserData data = users.get(uuid);
        if (data != null) data.chatColor = value;
    }

    public String getActiveTag(UUID uuid) {
        UserData data = cachedOrRead(uuid);
        return data != null ? data.activeTag : null;
    }

    /**
     * Null or "" clears the tag.
     */
    public void setActiveTag(UUID uuid, String tagId) {
        String value = emptyToNull(tagId);
        writeUserColumn(uuid, "active_tag", value);
        UserData data = users.get(uuid);
        if (data != null) data.activeTag = value;
    }

    public boolean isShadowbanned(UUID uuid) {
        UserData data = cachedOrRead(uuid);
        // No row, or no connection, reads as not shadowbanned.
        return data != null && data.shadowbanned;
    }

    public void setShadowbanned(UUID uuid, boolean shadowbanned) {
        // Stored as 1 or 0, matching readUser's test of shadowbanned != 0.
        writeUserColumn(uuid, "shadowbanned", shadowbanned ? 1 : 0);
        UserData data = users.get(uuid);
        if (data != null) data.shadowbanned = shadowbanned;
    }

    private UserData cachedOrRead(UUID uuid) {
        UserData data = users.get(uuid);
        // The read result is not cached, so repeated lookups for a player who is not loaded each
        // hit the database.
        return data != null ? data : readUser(uuid);
    }

    /**
     * Synchronized because it reaches this method through cachedOrRead, which holds no lock.
     */
    private synchronized UserData readUser(UUID uuid) {
        if (connection == null) return null;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT nickname, chat_color, active_tag, shadowbanned FROM users WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // Null here tells "no row" apart from a row whose columns are all NULL.
                if (!rs.next()) return null;
                UserData data = new UserData();
                data.nickname = rs.getString("nickname");
                data.chatColor = rs.getString("chat_color");
                data.activeTag = rs.getString("active_tag");
                data.shadowbanned = rs.getInt("shadowbanned") != 0;
                return data;
            }
        } catch (SQLException e) {
            logError("read user " + uuid, e);
            return null;
        }
    }

    /**
     * Upserts one column of the user's row. The column name always comes from this class, never
     * from input.
     */
    private synchronized void writeUserColumn(UUID uuid, String column, Object value) {
        if (connection == null) return;
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO users (uuid, " + column + ") VALUES (?, ?) "
                        + "ON CONFLICT (uuid) DO UPDATE SET " + column + " = excluded." + column)) {
            ps.setString(1, uuid.toString());
            // The value is bound as a parameter; only the column name is part of the SQL text.
            ps.setObject(2, value);
            ps.executeUpdate();
        } catch (SQLException e) {
            logError("write " + column + " of " + uuid, e);
        }
    }

    // --- Punishments ---

    /**
     * A new punishment replaces any active one of the same type. expiry is epoch ms, or -1 for
     * permanent.
     */
    public synchronized void addPunishment(String uuid, String type, String reason, long expiry) {
        if (connection == null) return;
        try {
            // Deactivating first under the same lock means this method never leaves two active
            // rows of one type for one player.
            deactivate(uuid, type);
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO punishments (uuid, type, reason, expiry, created_at) VALUES (?, ?, ?, ?, ?)")) {
                ps.setString(1, uuid);
                ps.setString(2, type);
                ps.setString(3, reason);
                ps.setLong(4, expiry);
                // created_at is now; the expiry is taken as given by the caller.
                ps.setLong(5, System.currentTimeMillis());
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            logError("add punishment", e);
        }
    }

    public synchronized void removePunishment(String uuid, String type) {
        if (connection == null) return;
        try {
            deactivate(uuid, type);
        } catch (SQLException e) {
            logError("remove punishment", e);
        }
    }

    /**
     * Not synchronized itself; it is only called from synchronized methods and runs under their
     * lock. Only active rows change, so calling it with nothing active does nothing.
     */
    private void deactivate(String uuid, String type) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE punishments SET active = 0 WHERE uuid = ? AND type = ? AND active = 1")) {
            ps.setString(1, uuid);
            ps.setString(2, type);
            ps.executeUpdate();
        }
    }

    /**
     * 0 when there is none or it has expired, -1 when it is permanent, otherwise its expiry in
     * epoch ms.
     */
    public synchronized long getActivePunishment(String uuid, String type) {
        if (connection == null) return 0L;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT expiry FROM punishments WHERE uuid = ? AND type = ? AND active = 1 "
                        + "ORDER BY id DESC LIMIT 1")) {
            ps.setString(1, uuid);
            ps.setString(2, type);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return 0L;
                long expiry = rs.getLong(1);
                // Any negative expiry counts as permanent and is returned as -1.
                if (expiry < 0) return -1L;
                // Expiry is applied when read: with expiry 1000 and now 2000 the row is marked
                // inactive here and 0 is returned. No other method in this class expires
                // punishments.
                if (expiry <= System.currentTimeMillis()) {
                    deactivate(uuid, type);
                    return 0L;
                }
                return expiry;
            }
        } catch (SQLException e) {
            logError("read punishment", e);
            return 0L;
        }
    }

    /**
     * The reason of the newest active punishment of that type, or null.
     */
    public synchronized String getPunishmentReason(String uuid, String type) {
        if (connection == null) return null;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT reason FROM punishments WHERE uuid = ? AND type = ? AND active = 1 ORDER BY id DESC LIMIT 1")) {
            ps.setString(1, uuid);
            ps.setString(2, type);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            logError("read punishment reason", e);
            return null;
        }
    }

    // --- Chat log ---

    public synchronized void logMessage(String uuid, String name, String message) {
        if (connection == null) return;
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO chat_logs (uuid, name, message, timestamp) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, uuid);
            ps.setString(2, name);
            ps.setString(3, message);
            // The row gets the time of insertion, not a time passed in by the caller.
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            logError("log message", e);
        }
    }

    // --- Friends ---

    public synchronized void sendFriendRequest(UUID sender, UUID receiver) {
        if (connection == null) return;
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR REPLACE INTO friend_requests (sender, receiver, timestamp) VALUES (?, ?, ?)")) {
            ps.setString(1, sender.toString());
            ps.setString(2, receiver.toString());
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            logError("store friend request", e);
        }
    }

    public synchronized boolean hasFriendRequest(UUID sender, UUID receiver) {
        if (connection == null) return false;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT 1 FROM friend_requests WHERE sender = ? AND receiver = ?")) {
            ps.setString(1, sender.toString());
            ps.setString(2, receiver.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            logError("read friend request", e);
            return false;
        }
    }

    public synchronized void removeFriendRequest(UUID sender, UUID receiver) {
        if (connection == null) return;
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM friend_requests WHERE sender = ? AND receiver = ?")) {
            ps.setString(1, sender.toString());
            ps.setString(2, receiver.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            logError("remove friend request", e);
        }
    }

    public synchronized void addFriend(UUID a, UUID b) {
        if (connection == null) return;
        // The pair is sorted, so addFriend(a, b) and addFriend(b, a) touch the same row.
        String[] pair = friendPair(a, b);
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT OR IGNORE INTO friends (player1, player2, since) VALUES (?, ?, ?)")) {
            ps.setString(1, pair[0]);
            ps.setString(2, pair[1]);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            logError("add friend", e);
        }
    }

    public synchronized void removeFriend(UUID a, UUID b) {
        if (connection == null) return;
        String[] pair = friendPair(a, b);
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM friends WHERE player1 = ? AND player2 = ?")) {
            ps.setString(1, pair[0]);
            ps.setString(2, pair[1]);
            ps.executeUpdate();
        } catch (SQLException e) {
            logError("remove friend", e);
        }
    }

    public synchronized boolean isFriend(UUID a, UUID b) {
        if (connection == null) return false;
        String[] pair = friendPair(a, b);
        // Thanks to friendPair one lookup covers both orders of the arguments.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT 1 FROM friends WHERE player1 = ? AND player2 = ?")) {
            ps.setString(1, pair[0]);
            ps.setString(2, pair[1]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            logError("read friendship", e);
            return false;
        }
    }

    /**
     * Friend UUID to the epoch ms the friendship began, oldest first.
     */
    public synchronized Map<UUID, Long> getFriendsWithDates(UUID uuid) {
        Map<UUID, Long> result = new LinkedHashMap<>();
        if (connection == null) return result;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT player1, player2, since FROM friends WHERE player1 = ? OR player2 = ? ORDER BY since")) {
            String self = uuid.toString();
            ps.setString(1, self);
            ps.setString(2, self);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The player can sit in either column, so the friend is whichever column is
                    // not this player.
                    String other = self.equals(rs.getString("player1")) ? rs.getString("player2") : rs.getString("player1");
                    try {
                        result.put(UUID.fromString(other), rs.getLong("since"));
                    } catch (IllegalArgumentException ignored) {
                        // A malformed row is left out rather than failing the whole list.
                    }
                }
            }
        } catch (SQLException e) {
            logError("read friends", e);
        }
        return result;
    }

    private static String[] friendPair(UUID a, UUID b) {
        String s1 = a.toString();
        String s2 = b.toString();
        // Compares the UUID strings: for "0f..." and "a1...", "0f..." comes first whatever the
        // argument order. Equal UUIDs give the same string twice.
        return s1.compareTo(s2) <= 0 ? new String[]{s1, s2} : new String[]{s2, s1};
    }

    // --- Reports ---

    public synchronized void addReport(String reporterName, String targetName, String reason) {
        if (connection == null) return;
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO reports (reporter, target, reason, timestamp) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, reporterName);
            ps.setString(2, targetName);
            ps.setString(3, reason);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            logError("add report", e);
        }
    }

    /**
     * Unresolved reports, oldest first.
     */
    public synchronized List<Report> getOpenReports() {
        List<Report> reports = new ArrayList<>();
        if (connection == null) return reports;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT id, reporter, target, reason, timestamp FROM reports WHERE resolved = 0 ORDER BY id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                reports.add(new Report(rs.getInt("id"), rs.getString("reporter"), rs.getString("target"),
                        rs.getString("reason"), rs.getLong("timestamp")));
            }
        } catch (SQLException e) {
            logError("read reports", e);
        }
        return reports;
    }

    public synchronized void resolveReport(int id) {
        if (connection == null) return;
        // An unknown id or an already resolved report changes nothing and raises no error.
        try (PreparedStatement ps = connection.prepareStatement("UPDATE reports SET resolved = 1 WHERE id = ?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            logError("resolve report", e);
        }
    }

    private static String emptyToNull(String value) {
        // Only the empty string is turned into null; " " is stored as it is.
        return value == null || value.isEmpty() ? null : value;
    }

    private void logError(String action, SQLException e) {
        // Only the exception message is logged, without its stack trace, unlike the severe log in
        // connect.
        plugin.getLogger().log(Level.WARNING, "Database error (" + action + "): " + e.getMessage());
    }
}
