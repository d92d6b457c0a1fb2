// Stand-in server (not Bukkit API): part of the plain host that runs a plugin for qChat's tests and console.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.util.StringUtil;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * A plain server that plays the host's part for one plugin: loads it, keeps players, fires the events a
 * server fires, runs commands and scheduled tasks, and prints everything a player or the console receives as
 * "[Name] ...". Tests drive it directly (new StandInServer(dir), loadPlugin, join, tick, ...); main() drives it
 * from stdin lines. Creating one makes it Bukkit's server.
 */
public class StandInServer implements Server {
    public static final String UNKNOWN_COMMAND = "Unknown command. Type \"/help\" for help.";

    private final File workFolder;
    private final Logger logger;
    private final StandInConsole console = new StandInConsole(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, PlayerRecord> records = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, String> lastKicks = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final Map<String, PermissionDef> permissions = new HashMap<>();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final List<StandInBossBar> bossBars = new CopyOnWriteArrayList<>();
    private final List<String> log = new ArrayList<>();
    private int nextEntityId = 1;
    private volatile boolean stopped;

    /** What the server remembers of a player who has joined once. */
    public static final class PlayerRecord {
        String name;
        final long firstPlayed;
        long lastPlayed;

        PlayerRecord(String name, long firstPlayed) {
            this.name = name;
            this.firstPlayed = firstPlayed;
            this.lastPlayed = firstPlayed;
        }
    }

    private record PermissionDef(String name, String defaultValue, Map<String, Boolean> children) {
    }

    /** Becomes Bukkit's server; a previous stand-in server that is still running is shut down first. */
    public StandInServer(File workFolder) {
        if (Bukkit.getServer() instanceof StandInServer previous && !previous.stopped) {
            previous.shutdown();
        }
        this.workFolder = workFolder.getAbsoluteFile();
        this.logger = createLogger("[server] ");
        worlds.put("world", new StandInWorld("world"));
        Bukkit.setServer(this);
    }

    // ---- output ----------------------------------------------------------------------------

    /** Prints a line to stdout and keeps it in the log. */
    public void log(String line) {
        synchronized (log) {
            log.add(line);
        }
        System.out.println(line);
    }

    /** Every line printed so far (player and console receipts, server lines, plugin log lines). */
    public List<String> getLog() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public void clearLog() {
        synchronized (log) {
            log.clear();
        }
    }

    /** A logger printing "prefix message" (with the level for anything but INFO); stack traces go to stderr. */
    public Logger createLogger(String prefix) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.setLevel(Level.INFO);
        SimpleFormatter formatter = new SimpleFormatter();
        created.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + ": ";
                Throwable thrown = record.getThrown();
                log(prefix + level + formatter.formatMessage(record) + (thrown == null ? "" : " (" + thrown + ")"));
                if (thrown != null) {
                    StringWriter trace = new StringWriter();
                    thrown.printStackTrace(new PrintWriter(trace));
                    System.err.print(trace);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    // ---- harness ---------------------------------------------------------------------------

    public File getWorkFolder() {
        return workFolder;
    }

    /** Loads a plugin jar or class folder (plugin.yml at its root), then calls onLoad and onEnable. */
    public Plugin loadPlugin(File file) {
        PluginDescriptionFile description;
        JavaPlugin plugin;
        try {
            description = JavaPluginLoader.readDescription(file);
            Plugin old = pluginManager.getPlugin(description.getName());
            if (old != null) {
                pluginManager.disablePlugin(old);
                commands.values().removeIf(c -> c instanceof PluginCommand pc && pc.getPlugin() == old);
            }
            plugin = JavaPluginLoader.load(this, file, description);
            registerPermissions(file);
        } catch (Exception e) {
            throw new IllegalStateException("Could not load plugin " + file + ": " + e, e);
        }
        pluginManager.addPlugin(plugin);
        registerCommands(plugin, description);
        log("[server] Loading " + description.getFullName());
        plugin.onLoad();
        log("[server] Enabling " + description.getFullName());
        try {
            JavaPluginLoader.setEnabled(plugin, true);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + description.getFullName() + " (Is it up to date?)", e);
            pluginManager.disablePlugin(plugin);
        }
        return plugin;
    }

    private void registerCommands(Plugin plugin, PluginDescriptionFile description) {
        String prefix = description.getName().toLowerCase(Locale.ENGLISH) + ":";
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            Map<String, Object> data = entry.getValue();
            if (data.get("description") != null) {
                command.setDescription(data.get("description").toString());
            }
            if (data.get("usage") != null) {
                command.setUsage(data.get("usage").toString());
            }
            if (data.get("permission") != null) {
                command.setPermission(data.get("permission").toString());
            }
            if (data.get("permission-message") != null) {
                command.setPermissionMessage(data.get("permission-message").toString());
            }
            List<String> aliases = new ArrayList<>();
            if (data.get("aliases") instanceof List<?> list) {
                list.forEach(a -> aliases.add(String.valueOf(a)));
            } else if (data.get("aliases") != null) {
                aliases.add(data.get("aliases").toString());
            }
            String name = entry.getKey().toLowerCase(Locale.ENGLISH);
            commands.put(prefix + name, command);
            commands.putIfAbsent(name, command);
            List<String> registered = new ArrayList<>();
            for (String alias : aliases) {
                String label = alias.toLowerCase(Locale.ENGLISH);
                commands.put(prefix + label, command);
                if (commands.putIfAbsent(label, command) == null) {
                    registered.add(alias);
                }
            }
            command.setAliases(registered);
        }
    }

    private void registerPermissions(File file) throws java.io.IOException {
        byte[] yml = JavaPluginLoader.readEntry(file, "plugin.yml");
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(new String(yml, StandardCharsets.UTF_8));
        if (!(data instanceof Map<?, ?> root) || !(root.get("permissions") instanceof Map<?, ?> perms)) {
            return;
        }
        String pluginDefault = root.get("default-permission") == null ? "op" : root.get("default-permission").toString();
        for (Map.Entry<?, ?> e : perms.entrySet()) {
            String name = String.valueOf(e.getKey()).toLowerCase(Locale.ENGLISH);
            String def = pluginDefault;
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (e.getValue() instanceof Map<?, ?> values) {
                if (values.get("default") != null) {
                    def = values.get("default").toString();
                }
                if (values.get("children") instanceof Map<?, ?> kids) {
                    kids.forEach((k, v) -> children.put(String.valueOf(k).toLowerCase(Locale.ENGLISH), !Boolean.FALSE.equals(v)));
                } else if (values.get("children") instanceof List<?> kids) {
                    kids.forEach(k -> children.put(String.valueOf(k).toLowerCase(Locale.ENGLISH), true));
                }
            }
            permissions.put(name, new PermissionDef(name, def.toLowerCase(Locale.ENGLISH), children));
        }
    }

    /** Joins a player (offline-mode UUID). Null if AsyncPlayerPreLoginEvent refused the login (see getLastKick). */
    public StandInPlayer join(String name) {
        return join(name, false);
    }

    public StandInPlayer join(String name, boolean op) {
        StandInPlayer already = (StandInPlayer) getPlayerExact(name);
        if (already != null) {
            log("[server] " + name + " is already online");
            return already;
        }
        PlayerRecord record = findRecord(name);
        UUID uuid = record != null ? uuidOf(record) : offlineUuid(name);
        // Bukkit fires AsyncPlayerPreLoginEvent on a separate login thread and then a
        // PlayerLoginEvent before the join; this stub fires the pre-login event on the caller's
        // thread and no PlayerLoginEvent at all.
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, InetAddress.getLoopbackAddress(), uuid);
        pluginManager.callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            lastKicks.put(name.toLowerCase(Locale.ROOT), login.getKickMessage());
            log("[" + name + "] kicked: " + login.getKickMessage());
            return null;
        }
        if (op) {
            ops.add(uuid);
        }
        long now = System.currentTimeMillis();
        boolean playedBefore = records.containsKey(uuid);
        PlayerRecord current = records.computeIfAbsent(uuid, k -> new PlayerRecord(name, now));
        current.name = name;
        current.lastPlayed = now;
        StandInPlayer player = new StandInPlayer(this, name, uuid, nextEntityId++, playedBefore, worlds.get("world").getSpawnLocation());
        players.add(player);
        log("[server] " + name + " logged in (" + uuid + (op ? ", op" : "") + ")");
        PlayerJoinEvent join = new PlayerJoinEvent(player, "\u00A7e" + name + " joined the game");
        pluginManager.callEvent(join);
        if (player.isOnline() && join.getJoinMessage() != null && !join.getJoinMessage().isEmpty()) {
            for (Player p : getOnlinePlayers()) {
                p.sendMessage(join.getJoinMessage());
            }
            log("[server] " + join.getJoinMessage());
        }
        return player;
    }

    /** The message of the last refused login or kick of that name, or null. */
    public String getLastKick(String name) {
        return lastKicks.get(name.toLowerCase(Locale.ROOT));
    }

    public void quit(String name) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) {
            log("[server] " + name + " is not online");
            return;
        }
        remove(player, "\u00A7e" + name + " left the game");
    }

    void kick(StandInPlayer player, String message) {
        lastKicks.put(player.getName().toLowerCase(Locale.ROOT), message);
        player.show("kicked: " + message);
        remove(player, "\u00A7e" + player.getName() + " left the game");
    }

    private void remove(StandInPlayer player, String quitMessage) {
        player.quittingInventory();
        PlayerQuitEvent quit = new PlayerQuitEvent(player, quitMessage);
        pluginManager.callEvent(quit);
        players.remove(player);
        player.quitting();
        bossBars.forEach(bar -> bar.forget(player));
        PlayerRecord record = records.get(player.getUniqueId());
        if (record != null) {
            record.lastPlayed = System.currentTimeMillis();
        }
        log("[server] " + player.getName() + " left");
        if (quit.getQuitMessage() != null && !quit.getQuitMessage().isEmpty()) {
            for (Player p : getOnlinePlayers()) {
                p.sendMessage(quit.getQuitMessage());
            }
            log("[server] " + quit.getQuitMessage());
        }
    }

    /** Advances the clock by that many ticks (20 a second), running the tasks that come due. */
    public void tick(long ticks) {
        scheduler.tick(ticks);
    }

    public StandInConsole getConsole() {
        return console;
    }

    public StandInPlayer getStandInPlayer(String name) {
        return (StandInPlayer) getPlayerExact(name);
    }

    public List<BossBar> getBossBars() {
        return new ArrayList<>(bossBars);
    }

    public StandInWorld getOrCreateWorld(String name) {
        return worlds.computeIfAbsent(name, n -> new StandInWorld(n));
    }

    /** Disables the plugins (last loaded first), cancels every task and lets the players go. */
    public void shutdown() {
        if (stopped) {
            return;
        }
        stopped = true;
        List<Plugin> loaded = new ArrayList<>(Arrays.asList(pluginManager.getPlugins()));
        Collections.reverse(loaded);
        for (Plugin plugin : loaded) {
            pluginManager.disablePlugin(plugin);
        }
        for (StandInPlayer player : players) {
            remove(player, null);
        }
        log("[server] Stopped.");
    }

    // ---- chat, commands, tab completion ---------------------------------------------------

    /** A player's line: '/...' is a command (PlayerCommandPreprocessEvent first), anything else chat. */
    public void chat(StandInPlayer player, String message) {
        if (!player.isOnline()) {
            return;
        }
        if (message.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                runCommand(event.getPlayer(), event.getMessage().substring(1));
            }
            return;
        }
        // The event is flagged asynchronous, as Bukkit's player chat is, but this stub fires it
        // synchronously on the caller's thread.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message, new LinkedHashSet<>(getOnlinePlayers()));
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        String line = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
        log("[server] " + line);
        for (Player recipient : event.getRecipients()) {
            recipient.sendMessage(line);
        }
    }

    /** Runs a command line (no slash) as the sender, without printing it. */
    public boolean runCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts.length == 0 ? "" : parts[0].toLowerCase(Locale.ENGLISH);
        Command command = commands.get(label);
        if (command == null) {
            sender.sendMessage(UNKNOWN_COMMAND);
            return false;
        }
        // Bukkit's command map wraps a command's exception in CommandException and throws it to
        // the caller, dispatchCommand included; this stub logs it, tells the sender and still
        // returns true.
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            String owner = command instanceof PluginCommand pc ? " in plugin " + pc.getPlugin().getDescription().getFullName() : "";
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'" + owner, e);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** What the client would get on pressing Tab after this line ("/cmd arg partial"). */
    public List<String> tabComplete(CommandSender sender, String line) {
        // Bukkit fires TabCompleteEvent for a player's completion so listeners can replace or
        // cancel the list; this stub fires none and returns the command's own result.
        String commandLine = line.startsWith("/") ? line.substring(1) : line;
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            for (Map.Entry<String, Command> e : commands.entrySet()) {
                if (!e.getKey().contains(":") && StringUtil.startsWithIgnoreCase(e.getKey(), commandLine)
                        && e.getValue().testPermissionSilent(sender)) {
                    labels.add("/" + e.getKey());
                }
            }
            labels.sort(String.CASE_INSENSITIVE_ORDER);
            return labels;
        }
        String label = commandLine.substring(0, space).toLowerCase(Locale.ENGLISH);
        Command command = commands.get(label);
        if (command == null || !command.testPermissionSilent(sender)) {
            return new ArrayList<>();
        }
        String[] args = commandLine.substring(space + 1).split(" ", -1);
        try {
            List<String> result = command.tabComplete(sender, label, args);
            return result == null ? new ArrayList<>() : result;
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + line, e);
            return new ArrayList<>();
        }
    }

    // ---- permissions ------------------------------------------------------------------------

    private Map<String, Boolean> effectivePermissions(boolean op, Map<String, Boolean> granted) {
        Map<String, Boolean> result = new HashMap<>();
        for (PermissionDef def : permissions.values()) {
            if (defaultApplies(def.defaultValue, op)) {
                apply(result, def.name, true, 0);
            }
        }
        granted.forEach((name, value) -> apply(result, name, value, 0));
        return result;
    }

    private void apply(Map<String, Boolean> result, String name, boolean value, int depth) {
        result.put(name, value);
        PermissionDef def = permissions.get(name);
        if (def != null && depth < 32) {
            def.children.forEach((child, flag) -> apply(result, child, flag == value, depth + 1));
        }
    }

    private static boolean defaultApplies(String def, boolean op) {
        return switch (def.replace(" ", "").replace("_", "")) {
            case "true" -> true;
            case "false" -> false;
            case "notop", "!op", "notoperator", "!operator", "notadmin", "!admin" -> !op;
            // Any value not matched above counts as op here; Bukkit refuses an unrecognised
            // permission default when it loads the plugin's permissions.
            default -> op;
        };
    }

    /** Set explicitly, or by a plugin.yml permission default that applies to this sender. */
    boolean isPermissionSet(boolean op, Map<String, Boolean> granted, String name) {
        return effectivePermissions(op, granted).containsKey(name.toLowerCase(Locale.ENGLISH));
    }

    /** Bukkit's rule: a set value wins; else the declared default; else operators have it. */
    boolean hasPermission(boolean op, Map<String, Boolean> granted, String name) {
        String key = name.toLowerCase(Locale.ENGLISH);
        Boolean value = effectivePermissions(op, granted).get(key);
        if (value != null) {
            return value;
        }
        PermissionDef def = permissions.get(key);
        return def != null ? defaultApplies(def.defaultValue, op) : op;
    }

    boolean isOp(UUID uuid) {
        return ops.contains(uuid);
    }

    void setOp(UUID uuid, boolean value) {
        if (value) {
            ops.add(uuid);
        } else {
            ops.remove(uuid);
        }
    }

    PlayerRecord getRecord(UUID uuid) {
        return records.get(uuid);
    }

    private PlayerRecord findRecord(String name) {
        for (PlayerRecord record : records.values()) {
            if (record.name.equalsIgnoreCase(name)) {
                return record;
            }
        }
        return null;
    }

    private UUID uuidOf(PlayerRecord record) {
        for (Map.Entry<UUID, PlayerRecord> e : records.entrySet()) {
            if (e.getValue() == record) {
                return e.getKey();
            }
        }
        return null;
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- Server -------------------------------------------------------------------------------

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This stub returns a snapshot, which does not see later joins or quits; CraftBukkit
        // returns a read-only live view of its player list.
        return List.copyOf(players);
    }

    /** Exact name (any case) first, else the online name that starts with it and is closest in length. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ENGLISH);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (StandInPlayer player : players) {
            if (player.getName().toLowerCase(Locale.ENGLISH).startsWith(lower)) {
                int d = player.getName().length() - lower.length();
                if (d < delta) {
                    found = player;
                    delta = d;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : players) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** The online player, else the known player of that name (any case), else a new offline-mode identity. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        PlayerRecord record = findRecord(name);
        if (record != null) {
            return new StandInOfflinePlayer(this, uuidOf(record), record.name);
        }
        // Unknown names always get the offline-mode UUID here; a server in online mode looks the
        // name up with the account service instead.
        return new StandInOfflinePlayer(this, offlineUuid(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new StandInOfflinePlayer(this, id, null);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** As a plugin calls it: prints "[server] NAME runs: /line", then runs it. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        log("[server] " + sender.getName() + " runs: /" + commandLine);
        return runCommand(sender, commandLine);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ENGLISH)) instanceof PluginCommand command ? command : null;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(owner, size, title == null ? "Chest" : title);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        StandInBossBar bar = new StandInBossBar(title, color, style, flags);
        bossBars.add(bar);
        return bar;
    }

    // ---- console ------------------------------------------------------------------------------

    private static final String HELP = String.join("\n",
            "join NAME [op] | quit NAME | perm NAME [-]PERMISSION | op NAME | say NAME TEXT | click NAME SLOT [left|right|shift]",
            "close NAME | hand NAME MATERIAL [AMOUNT] | move NAME WORLD X Y Z | tab NAME /partial command | list",
            "wait TICKS | sleep MILLIS | /command (as the console) | stop");

    /** Runs one console line; returns false for "stop". */
    public boolean runConsoleLine(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return true;
        }
        if (trimmed.startsWith("/")) {
            // Console commands run here without the ServerCommandEvent that Bukkit fires before a
            // console command, so listeners cannot change or cancel them.
            runCommand(console, trimmed.substring(1));
            return true;
        }
        String[] w = trimmed.split("\\s+");
        String verb = w[0].toLowerCase(Locale.ROOT);
        try {
            switch (verb) {
                case "stop" -> {
                    return false;
                }
                case "help" -> log("[server] " + HELP.replace("\n", "\n[server] "));
                case "list" -> log("[server] Online: " + String.join(", ", players.stream().map(Player::getName).toList()));
                case "wait" -> tick(Long.parseLong(w[1]));
                case "sleep" -> sleepRealTime(Long.parseLong(w[1]));
                case "join" -> join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
                case "quit" -> quit(w[1]);
                default -> {
                    StandInPlayer player = w.length > 1 ? (StandInPlayer) getPlayerExact(w[1]) : null;
                    if (player == null) {
                        log(w.length > 1 && isPlayerVerb(verb) ? "[server] " + w[1] + " is not online"
                                : "[server] Unknown console command: " + trimmed + " (type 'help')");
                        return true;
                    }
                    playerVerb(verb, player, w, line);
                }
            }
        } catch (RuntimeException e) {
            log("[server] Could not run '" + trimmed + "': " + e + "\n[server] " + HELP.replace("\n", "\n[server] "));
        }
        return true;
    }

    private static boolean isPlayerVerb(String verb) {
        return List.of("perm", "op", "say", "click", "close", "hand", "move", "tab").contains(verb);
    }

    private void playerVerb(String verb, StandInPlayer player, String[] w, String line) {
        switch (verb) {
            case "perm" -> {
                boolean value = !w[2].startsWith("-");
                player.setPermission(value ? w[2] : w[2].substring(1), value);
                log("[server] " + player.getName() + (value ? " now has " : " now lacks ") + (value ? w[2] : w[2].substring(1)));
            }
            case "op" -> {
                player.setOp(true);
                log("[server] " + player.getName() + " is now an operator");
            }
            case "say" -> player.chat(rest(line, 2));
            case "click" -> player.click(Integer.parseInt(w[2]), clickType(w.length > 3 ? w[3] : "left"));
            case "close" -> player.closeInventory();
            case "hand" -> {
                Material material = Material.matchMaterial(w[2]);
                if (material == null) {
                    throw new IllegalArgumentException("no material " + w[2]);
                }
                player.getInventory().setItemInMainHand(new ItemStack(material, w.length > 3 ? Integer.parseInt(w[3]) : 1));
                player.show("holds " + StandInInventory.describe(player.getInventory().getItemInMainHand()));
            }
            case "move" -> player.moveTo(new Location(getOrCreateWorld(w[2]), Double.parseDouble(w[3]),
                    Double.parseDouble(w[4]), Double.parseDouble(w[5])));
            case "tab" -> {
                List<String> options = tabComplete(player, rest(line, 2));
                player.show("tab: " + (options.isEmpty() ? "(none)" : String.join(", ", options)));
            }
            default -> log("[server] Unknown console command: " + line.strip() + " (type 'help')");
        }
    }

    private static ClickType clickType(String word) {
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift", "shift_left" -> ClickType.SHIFT_LEFT;
            case "shift_right" -> ClickType.SHIFT_RIGHT;
            default -> ClickType.valueOf(word.toUpperCase(Locale.ROOT));
        };
    }

    /** The line after its first n words, as typed (inner and trailing spaces kept). */
    private static String rest(String line, int words) {
        int i = 0;
        for (int n = 0; n < words; n++) {
            while (i < line.length() && Character.isWhitespace(line.charAt(i))) {
                i++;
            }
            while (i < line.length() && !Character.isWhitespace(line.charAt(i))) {
                i++;
            }
        }
        return i < line.length() ? line.substring(i + 1) : "";
    }

    private void sleepRealTime(long millis) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        long next = System.nanoTime() + TICK_NANOS;
        while (System.nanoTime() < end) {
            long wait = Math.min(next, end) - System.nanoTime();
            if (wait > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            if (System.nanoTime() >= next) {
                tick(1);
                next += TICK_NANOS;
            }
        }
    }

    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static final Object EOF = new Object();

    /**
     * java -jar bukkit-standin-1.0.0-server.jar PLUGIN_JAR_OR_FOLDER. The working folder holds plugins/. Reads
     * console lines from stdin (EOF stops); the clock runs in real time, on the thread that handles the lines,
     * and at least one tick passes between two lines.
     */
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        if (args.length < 1) {
            System.err.println("Usage: java -jar bukkit-standin-1.0.0-server.jar <plugin jar or class folder>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(System.getProperty("user.dir")));
        server.loadPlugin(new File(args[0]));
        BlockingQueue<Object> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
                // stdin closed
            }
            lines.add(EOF);
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        boolean echo = System.console() == null;
        server.log("[server] Ready. Type 'stop' to quit, 'help' for the commands.");
        long next = System.nanoTime() + TICK_NANOS;
        boolean tickFirst = false;
        while (true) {
            long now = System.nanoTime();
            if (now >= next) {
                server.tick(1);
                tickFirst = false;
                next = Math.max(next + TICK_NANOS, now - TimeUnit.SECONDS.toNanos(1));
                continue;
            }
            if (tickFirst) {
                TimeUnit.NANOSECONDS.sleep(next - now);
                continue;
            }
            Object item = lines.poll(next - now, TimeUnit.NANOSECONDS);
            if (item == null) {
                continue;
            }
            if (item == EOF) {
                break;
            }
            if (echo) {
                server.log("> " + item);
            }
            if (!server.runConsoleLine((String) item)) {
                break;
            }
            tickFirst = true;
        }
        server.shutdown();
        System.exit(0);
    }
}
