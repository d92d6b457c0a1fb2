/*
 * Supplies tab-completion suggestions for the plugin's commands from one handler that branches on
 * the lowercased command name and the number of arguments. Subcommand words come from
 * ConfigManager, so a subcommand renamed in commands.yml is both suggested and recognised under
 * its new name. /qc routes everything after its first argument into the matching standalone branch
 * by rewriting the command name and dropping that argument. Each branch only gathers candidate
 * words; a shared tail filters them by the word being typed and sorts them. Returning null instead
 * hands completion back to the server, which by default offers online player names.
 */
package pl.melnoro.qchat.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.util.StringUtil;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.config.ConfigManager;

public class UniversalTabCompleter implements TabCompleter {

    private final QChatPlugin plugin;

    public UniversalTabCompleter(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * args holds the words after the label, and its last entry is the partial word under the
     * cursor, so args.length is the position being completed.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // suggestions gathers every candidate for the current position, and completions receives
        // only the ones matching the typed prefix at the end.
        List<String> completions = new ArrayList<>();
        List<String> suggestions = new ArrayList<>();

        // This is the registered name, not the alias typed, so every alias of a command reaches
        // the same branch; the /qc routing below may reassign it.
        String cmdName = command.getName().toLowerCase();

        // Handle QCA and LIVE subcommands uniformly
        ConfigManager cm = plugin.getConfigManager();
        if (cmdName.equals("qca") || cmdName.equals("live")) {
            // These are fetched once because both /live and /qca live offer the same three words.
            String on = cm.getSubcommandName("qca", "on");
            String off = cm.getSubcommandName("qca", "off");
            String toggle = cm.getSubcommandName("qca", "toggle");

            if (cmdName.equals("live") || (args.length == 1 && cm.matchesSubcommand(args[0], "qca", "live"))) {
                // offset is the argument position of the on/off/toggle word: 1 for /live, 2 for
                // /qca live.
                int offset = cmdName.equals("live") ? 1 : 2;
                if (args.length == offset) {
                    suggestions.addAll(Arrays.asList(on, off, toggle));
                }
            }
            // The first /qca argument lists every configured subcommand name, so renamed entries
            // show up under their new names.
            if (cmdName.equals("qca") && args.length == 1) {
                suggestions.addAll(Arrays.asList(
                        cm.getSubcommandName("qca", "clear"), cm.getSubcommandName("qca", "lock"),
                        cm.getSubcommandName("qca", "unlock"), cm.getSubcommandName("qca", "slowmode"),
                        cm.getSubcommandName("qca", "reload"), cm.getSubcommandName("qca", "getlock"),
                        cm.getSubcommandName("qca", "spy"), cm.getSubcommandName("qca", "kick"),
                        cm.getSubcommandName("qca", "ban"), cm.getSubcommandName("qca", "unban"),
                        cm.getSubcommandName("qca", "mute"), cm.getSubcommandName("qca", "unmute"),
                        cm.getSubcommandName("qca", "warn"), cm.getSubcommandName("qca", "getip"),
                        cm.getSubcommandName("qca", "intro"), cm.getSubcommandName("qca", "live"),
                        cm.getSubcommandName("qca", "server"), cm.getSubcommandName("qca", "announce"),
                        cm.getSubcommandName("qca", "color")));
            } else if (cmdName.equals("qca") && args.length == 2) {
                // Second-argument hints depend on the subcommand that the first argument resolves
                // to. Any other subcommand returns null, so /qca kick <tab> falls back to the
                // server's player-name completion.
                if (cm.matchesSubcommand(args[0], "qca", "slowmode"))
                    suggestions.addAll(Arrays.asList("5", "10", "60"));
                else if (cm.matchesSubcommand(args[0], "qca", "live"))
                    suggestions.addAll(Arrays.asList(on, off, toggle));
                else if (cm.matchesSubcommand(args[0], "qca", "server"))
                    suggestions.addAll(Arrays.asList("kick", "ip"));
                else
                    return null;
            }
        }

        // --- QCHAT COMMANDS ---
        if (cmdName.equals("qc")) {
            if (args.length == 1) {
                suggestions.addAll(Arrays.asList(
                        cm.getSubcommandName("qc", "help"), cm.getSubcommandName("qc", "list"),
                        cm.getSubcommandName("qc", "version"), cm.getSubcommandName("qc", "reload"),
                        cm.getSubcommandName("qc", "ping"), cm.getSubcommandName("qc", "mentions"),
                        cm.getSubcommandName("qc", "channel"), cm.getSubcommandName("qc", "local"),
                        cm.getSubcommandName("qc", "groupchat"), cm.getSubcommandName("qc", "gc")));
            } else {
                // For longer input, the first argument picks which branch to reuse, so /qc gc add
                // <tab> completes exactly like /gc add <tab>. An unmatched subcommand leaves
                // cmdName as qc, no later branch fires, and the empty list leads to null.
                String sub = args[0];
                if (cm.matchesSubcommand(sub, "qc", "gc") || cm.matchesSubcommand(sub, "qc", "groupchat"))
                    cmdName = "gc";
                else if (cm.matchesSubcommand(sub, "qc", "channel"))
                    cmdName = "channel";
                else if (cm.matchesSubcommand(sub, "qc", "local"))
                    cmdName = "local";
                else if (cm.matchesSubcommand(sub, "qc", "mentions"))
                    cmdName = "mentions";
                else if (cm.matchesSubcommand(sub, "qc", "ping"))
                    cmdName = "ping";

                // Dropping the subcommand word gives the target branch the indices it expects:
                // [gc, add, x] becomes [add, x].
                args = Arrays.copyOfRange(args, 1, args.length);
            }
        }

        // --- GROUP CHAT ---
        if (cmdName.equals("gc") || cmdName.equals("groupchat") || cmdName.equals("grupy")
                || cmdName.equals("czatgrupowy")) {
            if (args.length == 1) {
                suggestions.addAll(Arrays.asList(
                        cm.getSubcommandName("gc", "create"), cm.getSubcommandName("gc", "add"),
                        cm.getSubcommandName("gc", "remove"), cm.getSubcommandName("gc", "leave"),
                        cm.getSubcommandName("gc", "list"), cm.getSubcommandName("gc", "style"),
                        cm.getSubcommandName("gc", "automsg"), cm.getSubcommandName("gc", "gui"),
                        cm.getSubcommandName("gc", "members")));
            } else if (args.length == 2) {
                String sub = args[0];
                if (cm.matchesSubcommand(sub, "gc", "add") || cm.matchesSubcommand(sub, "gc", "remove")
                        || cm.matchesSubcommand(sub, "gc", "leave") || cm.matchesSubcommand(sub, "gc", "style")
                        || cm.matchesSubcommand(sub, "gc", "automsg") || cm.matchesSubcommand(sub, "gc", "members")) {
                    // These subcommands name an existing group, so the keys of the group manager's
                    // map are offered.
                    suggestions.addAll(plugin.getGroupManager().getGroups().keySet());
                } else if (cm.matchesSubcommand(sub, "gc", "create")) {
                    // create gets a placeholder hint instead of real names, since the group does
                    // not exist yet.
                    suggestions.add("<nazwa>");
                }
            } else if (args.length == 3) {
                String sub = args[0];
                if (cm.matchesSubcommand(sub, "gc", "add") || cm.matchesSubcommand(sub, "gc", "remove")) {
                    // At the third position, add and remove take a player, and null lets the
                    // server list online players.
                    return null; // Players
                } else if (cm.matchesSubcommand(sub, "gc", "style")) {
                    suggestions.addAll(Arrays.asList("set", "reset"));
                } else if (cm.matchesSubcommand(sub, "gc", "automsg")) {
                    suggestions.addAll(Arrays.asList("on", "off"));
                }
            }
        }

        // --- CHANNEL/LOCAL ---
        else if (cmdName.equals("channel") || cmdName.equals("kanal")) {
            if (args.length == 1)
                suggestions.addAll(Arrays.asList("GLOBAL", "LOCAL", "STAFF"));
        } else if (cmdName.equals("local")) {
            if (args.length == 1)
                suggestions.addAll(Arrays.asList("50", "100", "200"));
        }

        // --- MENTIONS ---
        else if (cmdName.equals("mentions") || cmdName.equals("wzmianki")
                || cmdName.equals("powiadomienia")) {
            // Every position of mentions defers to player names, including when it is reached
            // through /qc mentions.
            return null; // Default player list
        }

        // --- PING ---
        else if (cmdName.equals("ping")) {
            if (args.length == 1) {
                suggestions.addAll(Arrays.asList("mute", "unmute"));
            } else {
                // After the first argument, ping also hands over to player-name completion.
                return null;
            }
        }

        // --- FILTER ---
        else if (cmdName.equals("filter") || cmdName.equals("cenzura")) {
            if (args.length == 1) {
                suggestions.addAll(Arrays.asList("add", "remove", "list", "whitelist", "toggle"));
            }
        }

        // --- ANNOUNCEMENT ---
        else if (cmdName.equals("announcement")) {
            if (args.length == 1) {
                suggestions.add("*");
                suggestions.add("rank:");
                // The first announcement argument is a target: everyone, a rank: prefix, or the
                // name of a player who is online right now.
                Bukkit.getOnlinePlayers().forEach(online -> suggestions.add(online.getName()));
            } else if (args.length == 2) {
                suggestions.addAll(Arrays.asList("chat", "title", "subtitle", "actionbar", "bossbar"));
            }
        }

        // --- AUTOMSG ---
        else if (cmdName.equals("automsg")) {
            if (args.length == 1) {
                suggestions.add("off");
                Bukkit.getOnlinePlayers().forEach(online -> suggestions.add(online.getName()));
            }
        }

        // --- DEBUG ---
        else if (cmdName.equals("debug")) {
            if (args.length == 1) {
                suggestions.add("toggle");
            }
        }

        // --- STATS ---
        else if (cmdName.equals("stats") || cmdName.equals("serverstats")) {
            return null; // Player names
        }

        // --- POLL ---
        else if (cmdName.equals("poll")) {
            if (args.length == 1) {
                suggestions.addAll(Arrays.asList("create", "vote", "end"));
            } else if (args.length == 2 && args[0].equalsIgnoreCase("create")) {
                suggestions.add("<pytanie>");
            }

            // This is added separately so that clear joins create, vote and end at the first
            // position.
            if (args.length == 1) {
                suggestions.add("clear");
            }
        }

        // --- FRIENDS ---
        else if (cmdName.equals("friend") || cmdName.equals("friends") || cmdName.equals("f")
                || cmdName.equals("z") || cmdName.equals("znajomi")) {
            if (args.length == 1) {
                suggestions.addAll(Arrays.asList("invite", "accept", "deny", "remove", "list", "online"));
            } else if (args.length == 2) {
                // These friend subcommands are fixed literals, not configurable names, so they are
                // compared after lowercasing; add is accepted here even though only invite is
                // suggested.
                String sub = args[0].toLowerCase();
                if (sub.equals("invite") || sub.equals("add") || sub.equals("remove")
                        || sub.equals("accept") || sub.equals("deny")) {
                    return null; // Players
                }
            }
        }

        // No candidates means null, which lets the server fall back to its default completion
        // instead of showing an empty list.
        if (suggestions.isEmpty())
            return null;

        // This keeps the candidates that start with the word being typed, ignoring case. With
        // default names, typing un after /qca leaves unlock, unban and unmute.
        StringUtil.copyPartialMatches(args[args.length - 1], suggestions, completions);
        // Sorting means the shown order does not depend on the order the candidates were added
        // above.
        Collections.sort(completions);

        return completions;
    }
}
