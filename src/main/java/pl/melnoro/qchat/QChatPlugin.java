/*
 * Bukkit plugin entry point that builds every chat subsystem, wires it to the server and holds
 * state the subsystems share. onEnable creates the config, message, database, log and stats
 * managers, loads the word-filter rules into a new SmartFilter, then builds the feature managers
 * and GUIs, restores the chat lock and slowmode, registers event listeners, binds command
 * executors with one shared tab completer and schedules the periodic tasks. Each collaborator
 * receives this plugin and reaches the others through the getters, so it sees only the fields
 * assigned before it was constructed. onDisable shuts down whichever resources were created, and
 * the two UUID maps are handed out by reference for commands and listeners to share.
 */
package pl.melnoro.qchat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

import pl.melnoro.qchat.commands.ActionCommand;
import pl.melnoro.qchat.commands.AnnouncementCommand;
import pl.melnoro.qchat.commands.AutoMsgCommand;
import pl.melnoro.qchat.commands.ChatAdminCommand;
import pl.melnoro.qchat.commands.ChatCommand;
import pl.melnoro.qchat.commands.FriendCommand;
import pl.melnoro.qchat.commands.HelpOpCommand;
import pl.melnoro.qchat.commands.NickCommand;
import pl.melnoro.qchat.commands.PollCommand;
import pl.melnoro.qchat.commands.PrivateMessageCommand;
import pl.melnoro.qchat.commands.QChatCommand;
import pl.melnoro.qchat.commands.RealNameCommand;
import pl.melnoro.qchat.commands.ReportCommand;
import pl.melnoro.qchat.commands.ShadowbanCommand;
import pl.melnoro.qchat.commands.StaffChatCommand;
import pl.melnoro.qchat.commands.StatsCommand;
import pl.melnoro.qchat.commands.TagsCommand;
import pl.melnoro.qchat.commands.UniversalTabCompleter;
import pl.melnoro.qchat.config.ConfigManager;
import pl.melnoro.qchat.config.MessageManager;
import pl.melnoro.qchat.data.DatabaseManager;
import pl.melnoro.qchat.data.LogManager;
import pl.melnoro.qchat.gui.CaptchaGUI;
import pl.melnoro.qchat.gui.ColorGUI;
import pl.melnoro.qchat.gui.FriendsGUI;
import pl.melnoro.qchat.gui.GroupChatGUI;
import pl.melnoro.qchat.gui.LiveGUI;
import pl.melnoro.qchat.gui.MentionsGUI;
import pl.melnoro.qchat.gui.ReportsGUI;
import pl.melnoro.qchat.gui.SnippetGUI;
import pl.melnoro.qchat.gui.TagsGUI;
import pl.melnoro.qchat.listeners.AsyncChatListener;
import pl.melnoro.qchat.listeners.CaptchaListener;
import pl.melnoro.qchat.listeners.ChatInputListener;
import pl.melnoro.qchat.listeners.CommandSpyListener;
import pl.melnoro.qchat.listeners.GUIListener;
import pl.melnoro.qchat.listeners.JoinQuitListener;
import pl.melnoro.qchat.live.LiveModeManager;
import pl.melnoro.qchat.manager.AutoResponderManager;
import pl.melnoro.qchat.manager.CaptchaManager;
import pl.melnoro.qchat.manager.ChannelManager;
import pl.melnoro.qchat.manager.ChatGamesManager;
import pl.melnoro.qchat.manager.DiscordManager;
import pl.melnoro.qchat.manager.EmojiManager;
import pl.melnoro.qchat.manager.FriendManager;
import pl.melnoro.qchat.manager.GroupManager;
import pl.melnoro.qchat.manager.MentionManager;
import pl.melnoro.qchat.manager.ModernChatManager;
import pl.melnoro.qchat.manager.PollManager;
import pl.melnoro.qchat.manager.PrivateMessageManager;
import pl.melnoro.qchat.manager.SnippetManager;
import pl.melnoro.qchat.manager.StatsManager;
import pl.melnoro.qchat.manager.TagsManager;
import pl.melnoro.qchat.tasks.AutoMessageTask;
import pl.melnoro.qchat.tasks.StatsMonitorTask;
import pl.melnoro.qchat.util.ModernFormatter;
import pl.melnoro.qchat.util.SmartFilter;

public class QChatPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private MessageManager messageManager;
    private DatabaseManager databaseManager;
    private LogManager logManager;
    private StatsManager statsManager;
    private SmartFilter smartFilter;
    private PrivateMessageManager privateMessageManager;
    private LiveModeManager liveModeManager;
    private MentionManager mentionManager;
    private ModernFormatter modernFormatter;
    private EmojiManager emojiManager;
    private ModernChatManager modernChatManager;
    private ChannelManager channelManager;
    private DiscordManager discordManager;
    private MentionsGUI mentionsGUI;
    private GroupManager groupManager;
    private ChatGamesManager chatGamesManager;
    private TagsManager tagsManager;
    private PollManager pollManager;
    private AutoResponderManager autoResponderManager;
    private GroupChatGUI groupChatGUI;
    private LiveGUI liveGUI;
    private ColorGUI colorGUI;
    private ChatInputListener chatInputListener;
    private SnippetManager snippetManager;
    private SnippetGUI snippetGUI;
    private ReportsGUI reportsGUI;
    private CaptchaManager captchaManager;
    private CaptchaGUI captchaGUI;
    private FriendManager friendManager;
    private FriendsGUI friendsGUI;

    /**
     * Starts false, is overwritten from settings.chat-locked during enable, and setChatLocked only
     * changes this field; nothing in this class writes it back to the config.
     */
    private boolean chatLocked = false;
    /**
     * Read from settings.slowmode with 0.0 as the fallback when the key is absent; like the lock,
     * the setter changes memory only.
     */
    private double slowmode = 0.0;

    /**
     * Both UUID maps are returned as-is by their getters, so every caller reads and mutates this
     * same instance rather than a copy.
     */
    private final Map<UUID, UUID> autoMsgTargets = new HashMap<>();
    private final Map<UUID, UUID> lastMessaged = new HashMap<>();

    /**
     * Not assigned in onEnable; getTagsGUI builds it on first use.
     */
    private TagsGUI tagsGUI;

    @Override
    public void onEnable() {
        // Any exception thrown while constructing managers, registering listeners or binding
        // commands lands in the catch below, which disables the plugin; fields assigned before the
        // failure stay set, which is why onDisable checks each one for null.
        try {
            // Initialize managers
            this.configManager = new ConfigManager(this);
            this.messageManager = new MessageManager(this);
            this.databaseManager = new DatabaseManager(this);
            this.logManager = new LogManager(this);
            this.statsManager = new StatsManager(this);

            // Initialize SmartFilter and load its rules
            this.smartFilter = new SmartFilter();
            // Must come after both configManager and smartFilter are assigned, because
            // reloadFilterRules reads the filters config and calls reload on the filter.
            reloadFilterRules();

            // Validate critical components
            if (databaseManager == null || logManager == null || smartFilter == null) {
                // Disabling and returning here stops before any listener, command or task is
                // registered.
                getLogger().severe("Core managers failed to initialize!");
                getServer().getPluginManager().disablePlugin(this);
                return;
            }

            // Initialize additional managers
            this.privateMessageManager = new PrivateMessageManager(this);
            this.liveModeManager = new LiveModeManager(this);
            this.mentionManager = new MentionManager(this);
            // Each module flag defaults to true when the key is missing; when set to false the
            // manager field stays null and its getter returns null, so callers have to check.
            if (configManager.getConfig().getBoolean("modules.chat-games", true)) {
                this.chatGamesManager = new ChatGamesManager(this);
            }
            if (configManager.getConfig().getBoolean("modules.tags", true)) {
                this.tagsManager = new TagsManager(this);
            }
            // Unlike chat games, tags and the auto-responder, polls have no module switch and are
            // always created.
            this.pollManager = new PollManager(this);
            if (configManager.getConfig().getBoolean("modules.auto-responder", true)) {
                this.autoResponderManager = new AutoResponderManager(this);
            }
            this.modernFormatter = new ModernFormatter(this);
            this.emojiManager = new EmojiManager(this);
            this.modernChatManager = new ModernChatManager(this);
            this.channelManager = new ChannelManager(this);
            this.discordManager = new DiscordManager(this);
            this.mentionsGUI = new MentionsGUI(this);
            this.liveGUI = new LiveGUI(this);
            this.colorGUI = new ColorGUI(this);
            this.groupManager = new GroupManager(this);
            this.snippetManager = new SnippetManager(this);
            this.snippetGUI = new SnippetGUI(this);
            this.reportsGUI = new ReportsGUI(this);
            this.captchaManager = new CaptchaManager(this);
            this.captchaGUI = new CaptchaGUI(this);
            this.friendManager = new FriendManager(this);
            this.friendsGUI = new FriendsGUI(this);

            // Load chat state
            this.chatLocked = configManager.getConfig().getBoolean("settings.chat-locked", false);
            this.slowmode = configManager.getConfig().getDouble("settings.slowmode", 0.0);

            // Register listeners
            getServer().getPluginManager().registerEvents(new AsyncChatListener(this), this);
            getServer().getPluginManager().registerEvents(new JoinQuitListener(this), this);
            getServer().getPluginManager().registerEvents(new GUIListener(this), this);
            getServer().getPluginManager().registerEvents(new CommandSpyListener(this), this);

            // Chat input listener
            this.chatInputListener = new ChatInputListener(this);
            getServer().getPluginManager().registerEvents(chatInputListener, this);
            getServer().getPluginManager().registerEvents(new CaptchaListener(this), this);

            // Register commands
            UniversalTabCompleter tabCompleter = new UniversalTabCompleter(this);

            // getCommand returns null for a name not declared in plugin.yml, so a missing entry
            // makes setExecutor throw and the catch block disables the plugin; qc, gc, mentions
            // and channel each get a separate QChatCommand instance.
            getCommand("qc").setExecutor(new QChatCommand(this));
            getCommand("qc").setTabCompleter(tabCompleter);
            getCommand("gc").setExecutor(new QChatCommand(this));
            getCommand("gc").setTabCompleter(tabCompleter);
            getCommand("mentions").setExecutor(new QChatCommand(this));
            getCommand("mentions").setTabCompleter(tabCompleter);
            getCommand("channel").setExecutor(new QChatCommand(this));
            getCommand("channel").setTabCompleter(tabCompleter);
            getCommand("chat").setExecutor(new ChatCommand(this));
            // qca and live each get their own ChatAdminCommand, and filter below gets a third, so
            // any state kept inside that class is not shared between these labels.
            getCommand("qca").setExecutor(new ChatAdminCommand(this));
            getCommand("qca").setTabCompleter(tabCompleter);
            getCommand("live").setExecutor(new ChatAdminCommand(this));
            getCommand("live").setTabCompleter(tabCompleter);
            getCommand("me").setExecutor(new ActionCommand(this));
            getCommand("me").setTabCompleter(tabCompleter);
            getCommand("msg").setExecutor(new PrivateMessageCommand(this));
            getCommand("msg").setTabCompleter(tabCompleter);
            getCommand("reply").setExecutor(new PrivateMessageCommand(this));
            getCommand("reply").setTabCompleter(tabCompleter);
            getCommand("ignore").setExecutor(new PrivateMessageCommand(this));
            getCommand("ignore").setTabCompleter(tabCompleter);

            getCommand("automsg").setExecutor(new AutoMsgCommand(this));
            getCommand("automsg").setTabCompleter(tabCompleter);

            // Register aliases and specialized executors
            ChatAdminCommand adminCommand = new ChatAdminCommand(this);
            getCommand("filter").setExecutor(adminCommand);
            getCommand("filter").setTabCompleter(tabCompleter);

            getCommand("stats").setExecutor(new StatsCommand(this));
            getCommand("stats").setTabCompleter(tabCompleter);
            getCommand("serverstats").setExecutor(new StatsCommand(this));
            getCommand("serverstats").setTabCompleter(tabCompleter);

            getCommand("announcement").setExecutor(new AnnouncementCommand(this));
            getCommand("announcement").setTabCompleter(tabCompleter);
            getCommand("shadowban").setExecutor(new ShadowbanCommand(this));
            getCommand("shadowban").setTabCompleter(tabCompleter);

            getCommand("poll").setExecutor(new PollCommand(this));
            getCommand("tags").setExecutor(new TagsCommand(this));
            getCommand("sc").setExecutor(new StaffChatCommand(this));
            getCommand("helpop").setExecutor(new HelpOpCommand(this));
            getCommand("nick").setExecutor(new NickCommand(this));
            getCommand("realname").setExecutor(new RealNameCommand(this));

            getCommand("report").setExecutor(new ReportCommand(this));
            // Friend system aliases
            FriendCommand friendCommand = new FriendCommand(this);
            getCommand("friend").setExecutor(friendCommand);
            getCommand("friend").setTabCompleter(tabCompleter);
            getCommand("friends").setExecutor(friendCommand);
            getCommand("friends").setTabCompleter(tabCompleter);
            getCommand("f").setExecutor(friendCommand);
            getCommand("f").setTabCompleter(tabCompleter);
            getCommand("z").setExecutor(friendCommand);
            getCommand("z").setTabCompleter(tabCompleter);
            getCommand("znajomi").setExecutor(friendCommand);
            getCommand("znajomi").setTabCompleter(tabCompleter);

            // Start tasks
            // Always started, as /qca automsg toggle can switch it on later; it checks
            // auto-messages.enabled on each run. Runs off the main server thread, first after 20
            // ticks (1 s); the period is seconds times 20 ticks, so an interval of 300 gives 6000.
            new AutoMessageTask(this).runTaskTimerAsynchronously(this, 20L, configManager.getConfig().getLong("auto-messages.interval") * 20L);

            // getBoolean without a default reads an absent key as false unless the config's own
            // defaults supply one, so the monitor starts only when enabled explicitly. It runs on
            // the main server thread, first after 100 ticks (5 s); the period is seconds times 20,
            // so the default of 60 gives 1200 ticks.
            if (configManager.getConfig().getBoolean("stats-monitor.enabled")) {
                new StatsMonitorTask(this).runTaskTimer(this, 100L, configManager.getConfig().getLong("stats-monitor.interval", 60L) * 20L);
            }

            // The version comes from the plugin description, not from the config.
            getLogger().info("qChat v" + getDescription().getVersion() + " has been enabled! \ud83d\ude80");

        } catch (Exception e) {
            // Logs the exception with its stack trace through the plugin logger, then prints it
            // again to standard error before disabling.
            getLogger().log(Level.SEVERE, "CRITICAL ERROR: Failed to enable qChat!", e);
            e.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Called by the server on shutdown or reload and after disablePlugin, so it can run after a
     * partly finished onEnable; each guard skips a resource that was never created. The chat lock
     * and slowmode are not saved here.
     */
    @Override
    public void onDisable() {
        // Cleanup
        if (modernFormatter != null) {
            modernFormatter.shutdown();
        }
        if (liveModeManager != null) {
            liveModeManager.cleanup();
        }
        if (databaseManager != null) {
            // The database and log are closed after the formatter and live-mode cleanup.
            databaseManager.close();
        }
        if (logManager != null) {
            logManager.close();
        }

        getLogger().info("qChat has been disabled! \ud83d\udc4b");
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public SmartFilter getSmartFilter() {
        return smartFilter;
    }

    public PrivateMessageManager getPrivateMessageManager() {
        return privateMessageManager;
    }

    public boolean isChatLocked() {
        return chatLocked;
    }

    /**
     * Takes effect at once for anything reading isChatLocked, but reverts to the configured value
     * on the next enable.
     */
    public void setChatLocked(boolean locked) {
        this.chatLocked = locked;
    }

    public double getSlowmode() {
        return slowmode;
    }

    /**
     * No range check: whatever value is passed, negative included, is stored as given.
     */
    public void setSlowmode(double slowmode) {
        this.slowmode = slowmode;
    }

    /**
     * Returns the live map held in the field, so changes made by any caller are visible to all
     * others.
     */
    public Map<UUID, UUID> getAutoMsgTargets() {
        return autoMsgTargets;
    }

    public Map<UUID, UUID> getLastMessaged() {
        return lastMessaged;
    }

    public LiveModeManager getLiveModeManager() {
        return liveModeManager;
    }

    public MentionManager getMentionManager() {
        return mentionManager;
    }

    /**
     * Null when modules.chat-games is false.
     */
    public ChatGamesManager getChatGamesManager() {
        return chatGamesManager;
    }

    /**
     * Null when modules.tags is false.
     */
    public TagsManager getTagsManager() {
        return tagsManager;
    }

    public PollManager getPollManager() {
        return pollManager;
    }

    /**
     * Null when modules.auto-responder is false.
     */
    public AutoResponderManager getAutoResponderManager() {
        return autoResponderManager;
    }

    /**
     * Built on the first call instead of in onEnable; every later call returns that same instance.
     */
    public TagsGUI getTagsGUI() {
        if (tagsGUI == null) {
            tagsGUI = new TagsGUI(this);
        }
        return tagsGUI;
    }

    /**
     * Same lazy pattern as getTagsGUI; the field is never assigned in onEnable, so this getter is
     * the only place it gets created.
     */
    public GroupChatGUI getGroupChatGUI() {
        if (groupChatGUI == null) {
            groupChatGUI = new GroupChatGUI(this);
        }
        return groupChatGUI;
    }

    public LiveGUI getLiveGUI() {
        return liveGUI;
    }

    public ColorGUI getColorGUI() {
        return colorGUI;
    }

    public ChatInputListener getChatInputListener() {
        return chatInputListener;
    }

    public ModernFormatter getModernFormatter() {
        return modernFormatter;
    }

    public EmojiManager getEmojiManager() {
        return emojiManager;
    }

    public ModernChatManager getModernChatManager() {
        return modernChatManager;
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    public DiscordManager getDiscordManager() {
        return discordManager;
    }

    public MentionsGUI getMentionsGUI() {
        return mentionsGUI;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public SnippetManager getSnippetManager() {
        return snippetManager;
    }

    public SnippetGUI getSnippetGUI() {
        return snippetGUI;
    }

    public ReportsGUI getReportsGUI() {
        return reportsGUI;
    }

    public CaptchaManager getCaptchaManager() {
        return captchaManager;
    }

    public CaptchaGUI getCaptchaGUI() {
        return captchaGUI;
    }

    public FriendManager getFriendManager() {
        return friendManager;
    }

    public FriendsGUI getFriendsGUI() {
        return friendsGUI;
    }

    /**
     * Public so the filter can be reloaded after enable; each call hands SmartFilter a full
     * replacement of its rules and whitelist.
     */
    public void reloadFilterRules() {
        // The whitelist is read only when a rules key exists; a filters file holding a whitelist
        // but no rules therefore ends up with both lists empty.
        if (configManager.getFiltersConfig().contains("rules")) {
            smartFilter.reload(
                    configManager.getFiltersConfig().getMapList("rules"),
                    configManager.getFiltersConfig().getStringList("whitelist"));
        } else {
            // Fresh empty lists clear whatever rules and whitelist a previous reload installed.
            smartFilter.reload(new ArrayList<>(), new ArrayList<>());
        }
    }
}
