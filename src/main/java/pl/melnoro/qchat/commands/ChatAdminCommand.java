/*
 * Runs the chat-staff command, either as /qca with the action in the first argument or under
 * another label that names the action itself. It covers chat moderation (clear, lock, slowmode,
 * filters, warnings), punishments (kick, ban, mute and their reversals, stored through the
 * plugin's database manager), announcements and a few staff tools. onCommand checks the base
 * permission, puts the arguments into one layout, then tests the action against each known name
 * through the config manager's matcher and hands the larger ones to private handle methods. The
 * handlers work through state held by the plugin object, such as the chat lock flag, slowmode and
 * the config files. The only state kept here is the pending unlock task for a timed lock.
 */
package pl.melnoro.qchat.commands;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.config.ConfigManager;
import pl.melnoro.qchat.libs.kyori.adventure.bossbar.BossBar;
import pl.melnoro.qchat.libs.kyori.adventure.platform.bukkit.BukkitAudiences;
import pl.melnoro.qchat.libs.kyori.adventure.text.Component;
import pl.melnoro.qchat.libs.kyori.adventure.text.event.ClickEvent;
import pl.melnoro.qchat.libs.kyori.adventure.text.event.HoverEvent;
import pl.melnoro.qchat.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import pl.melnoro.qchat.libs.kyori.adventure.title.TitlePart;
import pl.melnoro.qchat.live.LiveModeManager;

public class ChatAdminCommand implements CommandExecutor {

    /**
     * The plugin instance through which every manager, formatter, GUI and setting is reached; it
     * is set once in the constructor and never replaced.
     */
    private final QChatPlugin plugin;
    /** The pending automatic unlock of the last timed lock; a new lock cancels it. */
    private BukkitTask lockTimer;

    public ChatAdminCommand(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // The base permission gates all actions before any argument is read; live and debug check
        // extra permissions on top of it.
        if (!sender.hasPermission("qchat.admin")) {
            plugin.getMessageManager().send(sender, "general.no-permission");
            return true;
        }

        String sub;
        String[] finalArgs;

        // Both forms are put into the same layout, with the action at index 0 and its arguments
        // after it, so the handlers index arguments the same way. For example /qca lock 30 already
        // gives [lock, 30], and a call under the label lock with argument 30 is rebuilt as [lock,
        // 30]. /qca with no arguments shows the help.
        if (label.equalsIgnoreCase("qca")) {
            if (args.length < 1) {
                sendHelp(sender);
                return true;
            }
            // Only sub is lowercased; finalArgs keeps the typed case of the action word, and the
            // handlers only read indexes from 1 up.
            sub = args[0].toLowerCase();
            finalArgs = args;
        } else {
            sub = label.toLowerCase();
            // The array is one longer than args so the label can sit at index 0 ahead of the
            // copied arguments.
            finalArgs = new String[args.length + 1];
            finalArgs[0] = sub;
            System.arraycopy(args, 0, finalArgs, 1, args.length);
        }

        ConfigManager cm = plugin.getConfigManager();

        // The configuration is reloaded before the messages, and the confirmation is sent last so
        // it uses the freshly loaded text.
        if (cm.matchesSubcommand(sub, "qca", "reload")) {
            cm.reload();
            plugin.getMessageManager().load();
            plugin.getMessageManager().send(sender, "admin.reload-success");
            return true;
        }

        if (cm.matchesSubcommand(sub, "qca", "clear")) {
            // Nothing is deleted here: clearing means broadcasting the barrier message to all
            // players and then the notice naming the admin, in that order.
            plugin.getMessageManager().sendAll("admin.chat-clear-barrier");
            plugin.getMessageManager().sendAll("admin.chat-cleared", "{admin}", sender.getName());
            return true;
        }

        if (cm.matchesSubcommand(sub, "qca", "lock")) {
            handleLock(sender, finalArgs);
            return true;
        }

        if (cm.matchesSubcommand(sub, "qca", "unlock")) {
            handleUnlock(sender, finalArgs);
            return true;
        }

        if (cm.matchesSubcommand(sub, "qca", "slowmode")) {
            if (finalArgs.length < 2) {
                plugin.getMessageManager().send(sender, "admin.slowmode-usage");
                return true;
            }
            // "off" in any case sets slowmode to 0. Any other argument must parse as a double, so
            // 1.5 sets 1.5 and the broadcast shows 1.5, while 3 is shown as 3.0 because
            // String.valueOf formats the parsed double.
            if (finalArgs[1].equalsIgnoreCase("off")) {
                plugin.setSlowmode(0);
                plugin.getMessageManager().sendAll("admin.slowmode-off");
            } else {
                try {
                    double time = Double.parseDouble(finalArgs[1]);
                    plugin.setSlowmode(time);
                    plugin.getMessageManager().sendAll("admin.slowmode-set", "{time}", String.valueOf(time));
                } catch (NumberFormatException e) {
                    plugin.getMessageManager().send(sender, "admin.invalid-number");
                }
            }
            return true;
        }

        if (cm.matchesSubcommand(sub, "qca", "filter")) {
            handleFilter(sender, finalArgs);
            return true;
        }

        if (cm.matchesSubcommand(sub, "qca", "automsg")) {
            handleAutoMsg(sender, finalArgs);
            return true;
        }

        if (cm.matchesSubcommand(sub, "qca", "spy")) {
            if (sender instanceof Player p) {
                // toggleSpy returns the new state, and that state picks the enabled or disabled
                // reply.
                boolean spying = plugin.getPrivateMessageManager().toggleSpy(p);
                plugin.getMessageManager().send(sender, spying ? "admin.spy-enabled" : "admin.spy-disabled");
            } else {
                plugin.getMessageManager().send(sender, "general.player-only");
            }
            return true;
        }

        if (cm.matchesSubcommand(sub, "qca", "kick")) {
            if (finalArgs.length < 2) {
                plugin.getMessageManager().send(sender, "admin.kick-usage");
                return true;
            }
            // Kicking needs the target online, since getPlayer returns null otherwise and the
            // sender gets the unknown-player reply.
            Player targetKick = Bukkit.getPlayer(finalArgs[1]);
            if (targetKick == null) {
                plugin.getMessageManager().send(sender, "general.unknown-player");
                return true;
            }

            // Words from index 2 on form the reason, so /qca kick <name> spam links gives "spam
            // links"; with no extra words the fixed English default is used.
            String kickReason = finalArgs.length > 2 ? String.join(" ", Arrays.copyOfRange(finalArgs, 2, finalArgs.length)) : "Kicked by admin";
            // The kick screen gets the reason converted from tags to legacy codes, while the
            // broadcast below carries the reason text as typed.
            targetKick.kickPlayer(plugin.getModernFormatter().tagsToLegacy(kickReason));
            plugin.getMessageManager().sendAll("admin.kick-broadcast", "{player}", targetKick.getName(), "{admin}", sender.getName(), "{reason}", kickReason);
            return true;

        }

        if (cm.matchesSubcommand(sub, "qca", "ban")) {
            if (finalArgs.length < 3) {
                plugin.getMessageManager().send(sender, "admin.ban-usage");
                return true;
            }
            // getOfflinePlayer resolves a name even for someone not online, so bans can target
            // absent players by name.
            OfflinePlayer targetBan = Bukkit.getOfflinePlayer(finalArgs[1]);
            long banTime;
            try {
                // The duration is in whole seconds; text such as 1h fails to parse and the sender
                // gets the invalid-time reply.
                banTime = Long.parseLong(finalArgs[2]);
            } catch (NumberFormatException e) {
                plugin.getMessageManager().send(sender, "admin.invalid-time");
                return true;
            }

            String banReason = finalArgs.length > 3 ? String.join(" ", Arrays.copyOfRange(finalArgs, 3, finalArgs.length)) : "Banned";
            // A positive duration becomes an absolute epoch-millisecond expiry, so 3600 seconds
            // gives now plus 3,600,000 ms. Zero or a negative value stores -1 instead of a
            // timestamp.
            long expiry = (banTime <= 0) ? -1 : System.currentTimeMillis() + (banTime * 1000L);

            // The punishment is keyed by the UUID string and the type BAN, the same pair that
            // unban removes.
            plugin.getDatabaseManager().addPunishment(targetBan.getUniqueId().toString(), "BAN", banReason, expiry);

            // An online target is kicked at once with the ban text and the reason joined by a
            // newline. The component is serialized to section-sign legacy text because kickPlayer
            // takes a plain string.
            if (targetBan.isOnline() && targetBan.getPlayer() != null) {
                Component kickMsg = plugin.getMessageManager().getComponent("punishment.ban-kick")
                        .append(Component.newline())
                        .append(plugin.getMessageManager().getComponent("punishment.reason-prefix", "{reason}", banReason));

                targetBan.getPlayer().kickPlayer(LegacyComponentSerializer.legacySection().serialize(kickMsg));
            }

            // An offline player can have no stored name, so the typed name is used when getName
            // returns null. {time} shows the raw seconds argument, so a ban with no expiry shows
            // the 0 or negative number that was typed.
            plugin.getMessageManager().sendAll("admin.ban-broadcast", "{player}", targetBan.getName() != null ? targetBan.getName() : finalArgs[1], "{admin}", sender.getName(), "{time}", String.valueOf(banTime), "{reason}", banReason);
            return true;
        }

        if (cm.matchesSubcommand(sub, "qca", "unban")) {
            if (finalArgs.length < 2) {
                plugin.getMessageManager().send(sender, "admin.unban-usage");
                return true;
            }
            OfflinePlayer targetUnban = Bukkit.getOfflinePlayer(finalArgs[1]);

            // Removal uses the same UUID and BAN type that the ban stored, and the broadcast goes
            // out whether or not a ban existed.
            plugin.getDatabaseManager().removePunishment(targetUnban.getUniqueId().toString(), "BAN");

            plugin.getMessageManager().sendAll("admin.unban-broadcast", "{player}", targetUnban.getName() != null ? targetUnban.getName() : finalArgs[1], "{admin}", sender.getName());
            return true;
        }

        if (cm.matchesSubcommand(sub, "qca", "mute")) {
            if (finalArgs.length < 3) {
                plugin.getMessageManager().send(sender, "admin.mute-usage");
                return true;
            }

            // Resolved by name like the ban target, so offline players can be muted too.
            OfflinePlayer offMute = Bukkit.getOfflinePlayer(finalArgs[1]);
            long muteTime;
            try {
                muteTime = Long.parseLong(finalArgs[2]);
            } catch (NumberFormatException e) {
                plugin.getMessageManager().send(sender, "admin.invalid-time");
                return true;
            }

            String muteReason = finalArgs.length > 3 ? String.join(" ", Arrays.copyOfRange(finalArgs, 3, finalArgs.length)) : "Muted";
            // Same expiry rule as bans: seconds times 1000 added to now, or -1 for zero and
            // negative durations.
            long muteExpiry = (muteTime <= 0) ? -1 : System.currentTimeMillis() + (muteTime * 1000L);

            plugin.getDatabaseManager().addPunishment(offMute.getUniqueId().toString(), "MUTE", muteReason, muteExpiry);

            // An online target is told of the mute with the raw seconds, also when the duration is
            // zero or negative.
            if (offMute.isOnline() && offMute.getPlayer() != null) {
                plugin.getMessageManager().send(offMute.getPlayer(), "chat.muted-temp", "{time}", String.valueOf(muteTime));
            }

            // Unlike the ban path, the notice is fetched as a message string and broadcast through
            // the modern formatter instead of sendAll.
            plugin.getModernFormatter().broadcast(plugin.getMessageManager().getMessage("admin.mute-broadcast", "{player}", offMute.getName() != null ? offMute.getName() : finalArgs[1], "{admin}", sender.getName(), "{time}", String.valueOf(muteTime), "{reason}", muteReason));
            return true;
        }

        if (cm.matchesSubcommand(sub, "qca", "unmute")) {
            if (finalArgs.length < 2) {
                plugin.getMessageManager().send(sender, "admin.unmute-usage");
                return true;
            }
            OfflinePlayer targetUnmute = Bukkit.getOfflinePlayer(finalArgs[1]);

            // Mirrors unban with the MUTE type, and the broadcast is sent regardless of whether a
            // mute was stored.
            plugin.getDatabaseManager().removePunishment(targetUnmute.getUniqueId().toString(), "MUTE");

            plugin.getMessageManager().sendAll("admin.unmute-broadcast", "{player}", targetUnmute.getName() != null ? targetUnmute.getName() : finalArgs[1], "{admin}", sender.getName());
            return true;
        }

        if (cm.matchesSubcommand(sub, "qca", "getip")) {
            if (finalArgs.length < 2) {
                plugin.getMessageManager().send(sender, "general.invalid-args", "{usage}", "/qca getip <player>");
                return true;
            }
            // Only online players have an address here. If getAddress returns null the sender gets
            // no reply at all. getHostString gives the address text without a reverse DNS lookup.
            Player targetIp = Bukkit.getPlayer(finalArgs[1]);
            if (targetIp != null) {
                InetSocketAddress addr = targetIp.getAddress();
                if (addr != null) {
                    plugin.getMessageManager().send(sender, "admin.getip-format", "{player}", targetIp.getName(), "{ip}", addr.getHostString());
                }
            } else {
                plugin.getMessageManager().send(sender, "general.unknown-player");
            }
            return true;
        }

        if (cm.matchesSubcommand(sub, "qca", "live")) {
            handleLive(sender, finalArgs);
            return true;
        }

        if (cm.matchesSubcommand(sub, "qca", "color")) {
            if (sender instanceof Player player) {
                plugin.getColorGUI().open(player);
            } else {
                plugin.getMessageManager().send(sender, "general.player-only");
            }
            return true;
        }

        // Besides the matcher, the plain action name is accepted directly, ignoring case.
        if (cm.matchesSubcommand(sub, "qca", "warn") || sub.equalsIgnoreCase("warn")) {
            handleWarn(sender, finalArgs);
            return true;
        }

        if (cm.matchesSubcommand(sub, "qca", "announce") || sub.equalsIgnoreCase("announce")) {
            handleAnnounce(sender, finalArgs);
            return true;
        }

        // Both server and serverstats are accepted as direct names for the stats output.
        if (cm.matchesSubcommand(sub, "qca", "server") || sub.equalsIgnoreCase("server") || sub.equalsIgnoreCase("serverstats")) {
            handleServerStats(sender);
            return true;
        }

        if (cm.matchesSubcommand(sub, "qca", "reports") || sub.equalsIgnoreCase("reports")) {
            if (sender instanceof Player player) {
                plugin.getReportsGUI().open(player);
            } else {
                plugin.getMessageManager().send(sender, "general.player-only");
            }
            return true;
        }

        if (cm.matchesSubcommand(sub, "qca", "intro") || sub.equalsIgnoreCase("intro")) {
            handleIntro(sender);
            return true;
        }

        if (cm.matchesSubcommand(sub, "qca", "debug") || sub.equalsIgnoreCase("debug")) {
            handleDebug(sender);
            return true;
        }

        // Any unrecognised action falls through to the help listing. Each path returns true, so
        // Bukkit never prints the command's usage string.
        sendHelp(sender);
        return true;
    }

    private void handleLock(CommandSender sender, String[] args) {
        // The lock is set and any earlier timer is cancelled before the arguments are read, so a
        // new lock without a time turns an earlier timed lock into one with no end.
        plugin.setChatLocked(true);
        if (lockTimer != null) lockTimer.cancel();

        // -1 means no timer; the timer below is only scheduled for values above 0.
        long timeSeconds = -1;
        // The no-reason text is fetched once. It is both the default reason and the marker checked
        // before adding a reason suffix.
        String noReason = plugin.getMessageManager().getMessage("general.no-reason");
        String reason = noReason;

        // The first argument is tried as seconds, and if it is not a number all arguments form the
        // reason with no timer. For example lock 30 spam gives 30 s with reason spam, while lock
        // spam wave gives no timer and the reason "spam wave". A time of 0 or below also schedules
        // nothing.
        if (args.length > 1) {
            try {
                timeSeconds = Long.parseLong(args[1]);
                if (args.length > 2) reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            } catch (NumberFormatException e) {
                reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            }
        }

        // The lock notice is built as an &-code string, with the duration and reason suffixes
        // added before one broadcast.
        String msg = plugin.getMessageManager().getMessage("admin.chat-locked", "{admin}", sender.getName());

        if (timeSeconds > 0) {
            msg += " &7(" + timeSeconds + "s)";
            // 20 ticks per second, so 30 s is scheduled as 600 ticks. The task unlocks and
            // announces only if the chat is still locked when it fires. A manual unlock before
            // then means no second announcement, and a later lock cancels it.
            lockTimer = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (plugin.isChatLocked()) {
                    plugin.setChatLocked(false);
                    plugin.getModernFormatter().broadcast(plugin.getMessageManager().getMessage("admin.chat-unlocked"));
                }
            }, timeSeconds * 20L);
        }

        // The suffix is skipped when the reason equals the localized no-reason text, ignoring
        // case, so typing that exact text also hides it.
        if (!reason.equalsIgnoreCase(noReason)) {
            msg += " &8- &7Reason: &f" + reason;
        }
        plugin.getModernFormatter().broadcast(msg);
    }

    private void handleUnlock(CommandSender sender, String[] args) {
        // Unlocking leaves lockTimer in place; all words after the action form the reason, and an
        // empty reason adds no suffix.
        plugin.setChatLocked(false);
        String reason = "";
        if (args.length > 1) reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));

        String msg = plugin.getMessageManager().getMessage("admin.chat-unlocked");
        if (!reason.isEmpty()) {
            msg += " &8- &7Reason: &f" + reason;
        }
        plugin.getModernFormatter().broadcast(msg);
    }

    private void handleFilter(CommandSender sender, String[] args) {
        // list and toggle need only the action; add and remove also need the word at index 2,
        // which the check below enforces.
        if (args.length < 2) {
            plugin.getMessageManager().send(sender, "admin.filter-usage");
            return;
        }
        String action = args[1].toLowerCase();

        // The rules are a list of maps in the filters config, each with a pattern and, for added
        // words, an action. add and remove edit this list and write it back under rules.
        List<Map<?, ?>> ruleMaps = plugin.getConfigManager().getFiltersConfig().getMapList("rules");

        if (action.equals("list")) {

            List<String> patterns = new ArrayList<>();
            for (Map<?, ?> rule : ruleMaps) {
                // Rules without a pattern key are left out of both the count and the listing.
                if (rule.containsKey("pattern")) {
                    patterns.add(rule.get("pattern").toString());
                }
            }
            plugin.getMessageManager().send(sender, "admin.filter-list", "{count}", String.valueOf(patterns.size()), "{words}", String.join(", ", patterns));
            return;
        }

        if (action.equals("toggle")) {
            // toggle flips filters.enabled in the main config and saves it. The status text
            // carries its own section-sign colour codes.
            boolean current = plugin.getConfigManager().getConfig().getBoolean("filters.enabled");
            plugin.getConfigManager().getConfig().set("filters.enabled", !current);
            plugin.getConfigManager().saveConfig();
            String status = !current ? "§aenabled" : "§cdisabled";
            plugin.getMessageManager().send(sender, "admin.filter-toggle", "{status}", status);
            return;
        }

        if (args.length < 3) {
            plugin.getMessageManager().send(sender, "admin.filter-usage");
            return;
        }
        // The word is lowercased, and add stores it quoted with a case-insensitive flag, so hello
        // becomes (?i)\Qhello\E and matches in any case with regex characters taken literally.
        String word = args[2].toLowerCase();

        // add appends without checking for an existing rule, so adding the same word twice stores
        // two rules. After the file is saved, reloadFilterRules rebuilds the rules from it.
        if (action.equals("add")) {
            Map<String, String> newRule = new HashMap<>();
            newRule.put("pattern", "(?i)" + Pattern.quote(word));
            newRule.put("action", "CENSOR");

            ruleMaps.add(newRule);
            plugin.getConfigManager().getFiltersConfig().set("rules", ruleMaps);

            plugin.getConfigManager().saveFiltersConfig();
            plugin.getMessageManager().send(sender, "admin.filter-add-success", "{word}", word);
            plugin.reloadFilterRules();
        } else if (action.equals("remove")) {

            // A rule is removed when its pattern text contains the quoted word. remove hello
            // matches (?i)\Qhello\E, but remove hell does not, since \Qhell\E is not a substring.
            // All matching rules go at once, duplicates included.
            boolean removed = ruleMaps.removeIf(map -> {
                Object p = map.get("pattern");
                return p != null && p.toString().contains(Pattern.quote(word));
            });

            // The file is written and the rules reloaded only when something was actually removed.
            if (removed) {
                plugin.getConfigManager().getFiltersConfig().set("rules", ruleMaps);
                plugin.getConfigManager().saveFiltersConfig();
                plugin.getMessageManager().send(sender, "admin.filter-remove-success", "{word}", word);
                plugin.reloadFilterRules();
            } else {
                plugin.getMessageManager().send(sender, "admin.filter-not-found");
            }
        } else {
            plugin.getMessageManager().send(sender, "admin.filter-usage");
        }
    }
        private void handleAutoMsg(CommandSender sender, String[] args) {
            if (args.length < 2) {
                plugin.getMessageManager().send(sender, "admin.automsg-usage");
                return;
            }
            String action = args[1].toLowerCase();
            // Any other action sends nothing.
            if (action.equals("reload")) {
                // reload reloads the whole configuration through the config manager, not only the
                // automatic messages.
                plugin.getConfigManager().reload();
                plugin.getMessageManager().send(sender, "admin.automsg-reload");
            } else if (action.equals("toggle")) {
                // toggle flips auto-messages.enabled and saves through plugin.saveConfig, unlike
                // the filter toggle, which saves through the config manager.
                boolean current = plugin.getConfigManager().getConfig().getBoolean("auto-messages.enabled");
                plugin.getConfigManager().getConfig().set("auto-messages.enabled", !current);
                plugin.saveConfig();
                plugin.getMessageManager().send(sender, !current ? "admin.automsg-enabled" : "admin.automsg-disabled");
            }
        }

        private void handleLive(CommandSender sender, String[] args) {
            // A player sender, the qchat.admin.live permission and live mode being enabled in the
            // manager are checked in that order before any action is read.
            if (!(sender instanceof Player player)) {
                plugin.getMessageManager().send(sender, "general.player-only");
                return;
            }

            if (!sender.hasPermission("qchat.admin.live")) {
                plugin.getMessageManager().send(sender, "general.no-permission");
                return;
            }

            LiveModeManager liveManager = plugin.getLiveModeManager();

            if (!liveManager.isEnabled()) {
                plugin.getMessageManager().send(sender, "live.disabled");
                return;
            }

            // A missing action becomes the empty string rather than null, so the matcher calls
            // below always get a value.
            String action = args.length > 1 ? args[1].toLowerCase() : "";
            ConfigManager cm = plugin.getConfigManager();

            if (cm.matchesSubcommand(action, "qca", "on")) {
                if (liveManager.isLive(player)) {
                    plugin.getMessageManager().send(sender, "live.already-enabled");
                    return;
                }
                // enableLive returning false is answered with the max-admins reply, which quotes
                // getMaxLiveAdmins as the limit.
                if (liveManager.enableLive(player)) {
                    plugin.getMessageManager().send(sender, "live.enabled");
                } else {
                    plugin.getMessageManager().send(sender, "live.max-admins", "{max}", String.valueOf(liveManager.getMaxLiveAdmins()));
                }
                return;
            }

            if (cm.matchesSubcommand(action, "qca", "off")) {
                if (!liveManager.isLive(player)) {
                    plugin.getMessageManager().send(sender, "live.already-disabled");
                    return;
                }
                liveManager.disableLive(player);
                plugin.getMessageManager().send(sender, "live.disabled-user");
                return;
            }

            if (cm.matchesSubcommand(action, "qca", "toggle")) {
                // toggleLive returns the new state, which picks the reply; unlike on, this path
                // has no max-admins reply.
                boolean nowEnabled = liveManager.toggleLive(player);
                if (nowEnabled) {
                    plugin.getMessageManager().send(sender, "live.enabled");
                } else {
                    plugin.getMessageManager().send(sender, "live.disabled-user");
                }
                return;
            }

            // gui and history are also accepted directly as names for opening the live view.
            if (cm.matchesSubcommand(action, "qca", "view")
                    || action.equalsIgnoreCase("gui")
                    || action.equalsIgnoreCase("history")) {
                plugin.getLiveGUI().open(player);
                return;
            }

            if (cm.matchesSubcommand(action, "qca", "spy")) {
                // The spy mode follows the "spy" argument itself
                if (args.length < 3) {
                    plugin.getMessageManager().send(sender, "admin.spy-usage");
                    return;
                }
                String spyMode = args[2].toLowerCase();

                // Only commands or cmd is a known mode. It toggles command spying in the live
                // manager, which is separate from the private-message spy toggled by the top-level
                // spy action.
                if (spyMode.equals("commands") || spyMode.equals("cmd")) {
                    boolean nowSpying = liveManager.toggleSpy(player);
                    plugin.getMessageManager().send(sender,
                            nowSpying ? "admin.cmd-spy-enabled" : "admin.cmd-spy-disabled");
                } else {
                    plugin.getMessageManager().send(sender, "admin.spy-unknown-mode");
                }
                return;
            }

            // An action that matches none of the branches above shows the status if the player is
            // already live, and otherwise tries to enable live mode as on does.
            if (liveManager.isLive(player)) {
                plugin.getMessageManager().send(sender, "live.status-on");
                plugin.getMessageManager().send(sender, "live.usage-off");
            } else {
                if (liveManager.enableLive(player)) {
                    plugin.getMessageManager().send(sender, "live.enabled");
                } else {
                    plugin.getMessageManager().send(sender, "live.max-admins", "{max}", String.valueOf(liveManager.getMaxLiveAdmins()));
                }
            }
        }

        private void handleWarn(CommandSender sender, String[] args) {
            if (args.length < 2) {
                plugin.getMessageManager().send(sender, "admin.warn-usage");
                return;
            }
            // The target must be online. Everyone gets the broadcast first, then the target gets a
            // private notice with the same reason.
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                plugin.getMessageManager().send(sender, "general.unknown-player");
                return;
            }

            // Words from index 2 on form the reason; with none, the fixed default string is used.
            String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "Ostrzeżenie od admina";
            plugin.getMessageManager().sendAll("admin.warn-broadcast", "{player}", target.getName(), "{admin}", sender.getName(), "{reason}", reason);
            plugin.getMessageManager().send(target, "admin.warn-target", "{reason}", reason);
        }

        private void handleAnnounce(CommandSender sender, String[] args) {
    if (args.length < 2) {
        plugin.getMessageManager().send(sender, "admin.announce-usage");
        return;
    }

    // The type is args[1] and the announcement text starts at index 2.
    String type = args[1].toLowerCase();
    int baseIndex = 2;

    // Each type needs text except help. help with no text passes this check, gets an empty message
    // and ends in the default branch's type error, since no case handles help.
    if (args.length < baseIndex + 1 && !type.equals("help")) {
        plugin.getMessageManager().send(sender, "admin.announce-usage");
        return;
    }

    String message = String.join(" ", Arrays.copyOfRange(args, baseIndex, args.length));
    // The text is parsed once into a component for the title, subtitle, action bar and boss bar
    // paths; chat instead passes the raw text into the announce-format template.
    Component component = plugin.getModernFormatter().parse(message);
    BukkitAudiences auds = plugin.getModernFormatter().getAudiences();

            switch (type) {
                case "chat" -> plugin.getMessageManager().sendAll("admin.announce-format", "{message}", message);
                // title and subtitle each send only their own title part to all players.
                case "title" -> auds.all().sendTitlePart(TitlePart.TITLE, component);
                case "subtitle" -> auds.all().sendTitlePart(TitlePart.SUBTITLE, component);
                case "actionbar" -> auds.all().sendActionBar(component);
                case "bossbar" -> {
                    // The bar is full, red and shown to all, then hidden 100 ticks later, about 5
                    // seconds at 20 ticks per second. Hiding needs the same bar object, so the
                    // task captures it.
                    BossBar bar = BossBar.bossBar(component, 1.0f, BossBar.Color.RED, BossBar.Overlay.PROGRESS);
                    auds.all().showBossBar(bar);
                    Bukkit.getScheduler().runTaskLater(plugin, () -> auds.all().hideBossBar(bar), 100L);
                }
                default -> {
                    plugin.getMessageManager().send(sender, "admin.announce-type-error", "{type}", type);
                }
            }
        }

        private void handleServerStats(CommandSender sender) {
            // Heap sizes are turned into MiB by integer division, and used is computed from the
            // rounded figures, so a total of 2048 and free of 512 give 1536. totalMemory is the
            // heap currently reserved, not the maximum the JVM may grow to.
            long totalMemory = Runtime.getRuntime().totalMemory() / 1024 / 1024;
            long freeMemory = Runtime.getRuntime().freeMemory() / 1024 / 1024;
            long usedMemory = totalMemory - freeMemory;

            plugin.getMessageManager().send(sender, "stats.server-header");
            plugin.getMessageManager().send(sender, "stats.server-memory",
                    "{used}", String.valueOf(usedMemory),
                    "{total}", String.valueOf(totalMemory));
            // The online count is the size of Bukkit's online player collection at the moment of
            // the call.
            plugin.getMessageManager().send(sender, "stats.server-online", "{online}", String.valueOf(Bukkit.getOnlinePlayers().size()));
        }

        private void handleIntro(CommandSender sender) {
            // The intro is seven fixed message keys sent in this order, one message each.
            plugin.getMessageManager().send(sender, "admin.intro.header");
            plugin.getMessageManager().send(sender, "admin.intro.welcome");
            plugin.getMessageManager().send(sender, "admin.intro.live");
            plugin.getMessageManager().send(sender, "admin.intro.lock");
            plugin.getMessageManager().send(sender, "admin.intro.filter");
            plugin.getMessageManager().send(sender, "admin.intro.commands");
            plugin.getMessageManager().send(sender, "admin.intro.footer");
        }

        private void sendHelp(CommandSender sender) {
            // Help is built from fixed message keys in three categories separated by empty-line
            // entries, then the footer.
            plugin.getMessageManager().send(sender, "admin.header");

            // Empty line
            plugin.getMessageManager().send(sender, "help.empty-line");

            // Category: Moderation
            plugin.getMessageManager().send(sender, "admin.category-mod");
            plugin.getMessageManager().send(sender, "admin.entry-clear");
            plugin.getMessageManager().send(sender, "admin.entry-lock");
            plugin.getMessageManager().send(sender, "admin.entry-slowmode");
            plugin.getMessageManager().send(sender, "admin.entry-warn");
            plugin.getMessageManager().send(sender, "admin.entry-punish");
            plugin.getMessageManager().send(sender, "admin.entry-getip");

            // Empty line
            plugin.getMessageManager().send(sender, "help.empty-line");

            // Category: System
            plugin.getMessageManager().send(sender, "admin.category-sys");
            plugin.getMessageManager().send(sender, "admin.entry-reload");
            plugin.getMessageManager().send(sender, "admin.entry-filter");
            plugin.getMessageManager().send(sender, "admin.entry-automsg");
            plugin.getMessageManager().send(sender, "admin.entry-spy");
            plugin.getMessageManager().send(sender, "admin.entry-live");
            plugin.getMessageManager().send(sender, "admin.entry-color");

            // Empty line
            plugin.getMessageManager().send(sender, "help.empty-line");

            // Category: Other
            plugin.getMessageManager().send(sender, "admin.category-other");
            plugin.getMessageManager().send(sender, "admin.entry-announce");
            plugin.getMessageManager().send(sender, "admin.entry-serverstats");

            // Empty line
            plugin.getMessageManager().send(sender, "help.empty-line");
                    plugin.getMessageManager().send(sender, "help.footer");
        }

        private void handleDebug(CommandSender sender) {
            // Debug needs its own permission on top of the base admin permission checked in
            // onCommand.
            if (!sender.hasPermission("qchat.admin.debug")) {
                plugin.getMessageManager().send(sender, "general.no-permission");
                return;
            }

            // Keys checked for presence in the loaded messages. groups.style-updated appears
            // twice, so if it is absent it is listed and counted twice.
            List<String> criticalKeys = Arrays.asList(
                "general.no-permission", "general.player-only", "general.invalid-args", "general.unknown-player",
                "general.no-reason", "general.enter-color-codes", "general.feature-disabled", "general.config-reloaded",
                "general.color-set", "general.color-reset", "general.teleported", "general.player-offline",
                "general.tag-selected", "general.tag-cleared", "general.invalid-format", "general.invalid-hex",
                "admin.chat-cleared", "admin.chat-clear-barrier", "admin.chat-locked", "admin.chat-unlocked",
                "admin.slowmode-set", "admin.slowmode-off", "admin.slowmode-usage", "admin.reload-success",
                "admin.lang-reload-success", "admin.lang-usage", "admin.spy-enabled", "admin.spy-disabled",
                "admin.spy-usage", "admin.spy-unknown-mode", "admin.cmd-spy-enabled", "admin.cmd-spy-disabled",
                "admin.automsg-enabled", "admin.automsg-disabled", "admin.kick-success", "admin.kick-usage",
                "admin.kick-broadcast", "admin.ban-success", "admin.ban-usage", "admin.ban-broadcast",
                "admin.unban-success", "admin.unban-usage", "admin.unban-broadcast", "admin.mute-success",
                "admin.mute-usage", "admin.mute-broadcast", "admin.unmute-success", "admin.unmute-usage",
                "admin.unmute-broadcast", "admin.announce-success", "admin.announce-usage", "admin.announce-format",
                "admin.filter-usage", "admin.filter-list", "admin.filter-toggle", "admin.filter-add-success",
                "admin.filter-remove-success", "admin.filter-exists", "admin.filter-not-found", "admin.automsg-usage",
                "admin.automsg-reload", "admin.invalid-number", "admin.invalid-time", "admin.getip-format",
                "admin.getlock-status", "admin.lag-alert", "admin.announce-type-error", "admin.warn-usage",
                "admin.warn-target", "admin.warn-broadcast",
                "chat.cooldown", "chat.length-error", "chat.muted", "chat.bad-word", "chat.caps-lock",
                "chat.locked", "chat.muted-perm", "chat.muted-temp", "chat.clear-success", "chat.clear-usage",
                "chat.me-usage", "chat.me-format", "chat.shadowbanned",
                "private.format-sender", "private.format-receiver", "private.spy-format", "private.ignore-added",
                "private.ignore-removed", "private.ignores-cleared", "private.ignoring", "private.ignored-by",
                "private.no-reply-target", "private.not-ignoring",
                "groups.usage-create", "groups.usage-add", "groups.usage-remove", "groups.usage-style",
                "groups.usage-leave", "groups.usage-automsg", "groups.created", "groups.exists",
                "groups.not-found-admin", "groups.not-member", "groups.style-updated", "groups.style-reset",
                "groups.automsg-on", "groups.automsg-off", "groups.list-header", "groups.list-item",
                "groups.usage-channel", "groups.channel-changed", "groups.member-added", "groups.member-left",
                "groups.limit-error", "groups.enter-name", "groups.player-not-found", "groups.enter-player",
                "groups.style-updated", "groups.enter-style", "groups.left", "groups.deleted",
                "groups.delete-confirm", "groups.kicked",
                "shadowban.usage", "shadowban.success", "shadowban.broadcast", "shadowban.disabled",
                "shadowban.target-msg", "shadowban.enabled",
                "report.usage", "report.sent", "report.broadcast",
                "poll.vote-success", "poll.broadcast-header", "poll.broadcast-question", "poll.broadcast-footer",
                "games.correct",
                "tags.set", "tags.reset", "nick.usage", "nick.set", "nick.reset",
                "staffchat.format", "helpop.format"
            );

            int missingCount = 0;
            // The scanning line is sent first, so the sender sees it before any missing-key lines.
            plugin.getMessageManager().send(sender, plugin.getModernFormatter().parse("<gold><bold>Scanning localization file..."));

            for (String key : criticalKeys) {
                if (!plugin.getMessageManager().hasMessage(key)) {
                    missingCount++;
                    // Each missing key becomes a red line whose click copies the raw key to the
                    // clipboard, with a hover hint explaining that.
                    Component msg = plugin.getModernFormatter().parse("<red>Missing: <white>" + key + " <gray>[COPY]");
                    msg = msg.clickEvent(ClickEvent.copyToClipboard(key))
                             .hoverEvent(HoverEvent.showText(plugin.getModernFormatter().parse("<gray>Click to copy key")));

                    plugin.getMessageManager().send(sender, msg);
                }
            }

            // The summary reports the number of missing entries in the list, and the success line
            // appears only when that number is zero.
            if (missingCount == 0) {
                plugin.getMessageManager().send(sender, plugin.getModernFormatter().parse("<green>✔ All critical keys verified!"));
            } else {
                plugin.getMessageManager().send(sender, plugin.getModernFormatter().parse("<red>✖ Found " + missingCount + " missing keys."));
            }
        }
    }
