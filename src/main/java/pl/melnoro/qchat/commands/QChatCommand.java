/*
 * Parses the main chat command and its shortcut labels, then sends each request to the matching
 * handler: reload, help, version, mention muting, channels, local range, colour and snippet menus,
 * and group chats. onCommand turns every label form into one argument array whose first element
 * names the subcommand, so the handlers read the same indices whether the user typed the alias or
 * the full form. Each handler checks the sender type, permission and argument count before calling
 * the plugin's managers or menus. Results and errors go back only as message keys sent through the
 * message manager.
 */
package pl.melnoro.qchat.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.config.ConfigManager;
import pl.melnoro.qchat.manager.ChannelManager;
import pl.melnoro.qchat.manager.GroupChat;
import pl.melnoro.qchat.manager.GroupManager;
import pl.melnoro.qchat.manager.MentionManager;

/**
 * Command executor registered for the main command and its aliases; it keeps only the plugin
 * reference and reaches every manager and menu through it on each call.
 */
public class QChatCommand implements CommandExecutor {
    private final QChatPlugin plugin;

    public QChatCommand(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Fetched once per call so the subcommand matching below reads the current config,
        // including after a reload.
        ConfigManager cm = plugin.getConfigManager();

        // Check for direct aliases first
        String sub;
        // Set on every branch below so that index 0 holds the subcommand and the user's arguments
        // start at index 1, whichever label was used.
        String[] finalArgs;
        
        // A shortcut label stands for a subcommand, so that name is put in front of the arguments.
        // For example, "/gc create foo" gives args ["create","foo"] and finalArgs
        // ["groupchat","create","foo"], the same shape as "/qc gc create foo".
        if (label.equalsIgnoreCase("gc") || label.equalsIgnoreCase("groupchat") || 
            label.equalsIgnoreCase("grupy") || label.equalsIgnoreCase("czatgrupowy")) {
            sub = "groupchat";
            finalArgs = new String[args.length + 1];
            finalArgs[0] = sub;
            System.arraycopy(args, 0, finalArgs, 1, args.length);
        } else if (label.equalsIgnoreCase("mentions") || label.equalsIgnoreCase("wzmianki") || 
                   label.equalsIgnoreCase("powiadomienia")) {
            sub = "mentions";
            finalArgs = new String[args.length + 1];
            finalArgs[0] = sub;
            System.arraycopy(args, 0, finalArgs, 1, args.length);
        } else if (label.equalsIgnoreCase("channel") || label.equalsIgnoreCase("kanal")) {
            sub = "channel";
            finalArgs = new String[args.length + 1];
            finalArgs[0] = sub;
            System.arraycopy(args, 0, finalArgs, 1, args.length);
        } else if (label.equalsIgnoreCase("local")) {
            sub = "local";
            finalArgs = new String[args.length + 1];
            finalArgs[0] = sub;
            System.arraycopy(args, 0, finalArgs, 1, args.length);
        } else if (label.equalsIgnoreCase("color") || label.equalsIgnoreCase("kolor")) {
            sub = "color";
            finalArgs = new String[args.length + 1];
            finalArgs[0] = sub;
            System.arraycopy(args, 0, finalArgs, 1, args.length);
        } else {
            // The plain command with no arguments shows the full help instead of failing on
            // args[0].
            if (args.length == 0) {
                sendHelp(sender);
                return true;
            }
            // Only this branch lowercases the input; the alias branches above already set
            // lowercase constants.
            sub = args[0].toLowerCase();
            finalArgs = args;
        }

        // Every branch asks ConfigManager.matchesSubcommand under the "qc" section first; several
        // branches also accept the fixed name set by the alias branches, so aliases work whatever
        // the config says.
        if (cm.matchesSubcommand(sub, "qc", "reload")) {
            if (!sender.hasPermission("qchat.admin")) {
                plugin.getMessageManager().send(sender, "general.no-permission");
                return true;
            }
            // Config is reloaded, then messages, and only after that is the confirmation sent, so
            // the confirmation comes from the newly loaded messages.
            cm.reload();
            plugin.getMessageManager().load();
            plugin.getMessageManager().send(sender, "admin.reload-success");
        } else if (cm.matchesSubcommand(sub, "qc", "help")) {
            sendHelp(sender);
        } else if (cm.matchesSubcommand(sub, "qc", "version") || sub.equalsIgnoreCase("ver")) {
            plugin.getMessageManager().send(sender, "version.format",
                    "{version}", plugin.getDescription().getVersion());
        } else if (cm.matchesSubcommand(sub, "qc", "ping")) {
            handlePing(sender, finalArgs);
        } else if (cm.matchesSubcommand(sub, "qc", "mentions") || sub.equals("mentions")) {
            if (!(sender instanceof Player player)) {
                plugin.getMessageManager().send(sender, "general.player-only");
                return true;
            }
            plugin.getMentionsGUI().open(player);
        } else if (cm.matchesSubcommand(sub, "qc", "gc") || cm.matchesSubcommand(sub, "qc", "groupchat") || sub.equals("groupchat")) {
            handleGroupChat(sender, finalArgs);
        } else if (cm.matchesSubcommand(sub, "qc", "channel") || sub.equals("channel")) {
            handleChannel(sender, finalArgs);
        } else if (cm.matchesSubcommand(sub, "qc", "local") || sub.equals("local")) {
            handleLocal(sender, finalArgs);
        } else if (cm.matchesSubcommand(sub, "qc", "color") || sub.equals("color")) {
            if (!(sender instanceof Player player)) {
                plugin.getMessageManager().send(sender, "general.player-only");
                return true;
            }
            plugin.getColorGUI().open(player);
        } else if (cm.matchesSubcommand(sub, "qc", "view")) {
            if (!(sender instanceof Player player)) {
                plugin.getMessageManager().send(sender, "general.player-only");
                return true;
            }
            // With no snippet id the command ends silently, with no usage message.
            if (finalArgs.length < 2)
                return true;
            plugin.getSnippetGUI().open(player, finalArgs[1]);
        } else if (cm.matchesSubcommand(sub, "qc", "list")) {
            plugin.getMessageManager().send(sender, "channels.list");
        } else {
            sendHelp(sender);
        }

        // Always true, so the server never prints the command's own usage line; errors are
        // reported through message keys instead.
        return true;
    }

    /**
     * Handles "ping mute|unmute [player]": with exactly two arguments it changes every mention for
     * the sender; with a third it changes only mentions from that player. Any arguments after the
     * third are ignored.
     */
    private void handlePing(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, "general.player-only");
            return;
        }
        if (args.length < 2) {
            plugin.getMessageManager().send(sender, "general.invalid-args", "{usage}", "/qc ping mute/unmute [player]");
            return;
        }
        String action = args[1].toLowerCase();
        MentionManager mm = plugin.getMentionManager();

        if (action.equals("mute")) {
            // Exactly two elements ("ping", "mute") means no target was given, so all mentions are
            // muted.
            if (args.length == 2) {
                mm.muteAll(player.getUniqueId());
                plugin.getMessageManager().send(player, "mentions.muted-all");
            } else {
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
                // A name that is not online and has never joined counts as unknown, so a mute is
                // not stored for a player the server has never seen.
                if (target == null || (!target.isOnline() && !target.hasPlayedBefore())) {
                    plugin.getMessageManager().send(player, "general.unknown-player");
                    return;
                }
                mm.muteSender(player.getUniqueId(), target.getUniqueId());
                plugin.getMessageManager().send(player, "mentions.muted-player", "{player}", target.getName());
            }
        } else if (action.equals("unmute")) {
            if (args.length == 2) {
                mm.unmuteAll(player.getUniqueId());
                plugin.getMessageManager().send(player, "mentions.unmuted-all");
            } else {
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
                if (target == null || (!target.isOnline() && !target.hasPlayedBefore())) {
                    plugin.getMessageManager().send(player, "general.unknown-player");
                    return;
                }
                mm.unmuteSender(player.getUniqueId(), target.getUniqueId());
                plugin.getMessageManager().send(player, "mentions.unmuted-player", "{player}", target.getName());
            }
        } else {
            plugin.getMessageManager().send(sender, "general.invalid-args", "{usage}", "/qc ping mute/unmute [player]");
        }
    }

    /**
     * Switches the player's chat channel. The name is uppercased before the enum lookup, so case
     * does not matter. A name with no matching constant makes valueOf throw, and that is caught
     * and answered with the usage message.
     */
    private void handleChannel(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, "general.player-only");
            return;
        }
        if (args.length < 2) {
            plugin.getMessageManager().send(sender, "groups.usage-channel");
            return;
        }
        String channelName = args[1].toUpperCase();
        try {
            ChannelManager.ChatChannel channel = ChannelManager.ChatChannel.valueOf(channelName);
            plugin.getChannelManager().setPlayerChannel(player, channel);
            plugin.getMessageManager().send(player, "groups.channel-changed", "{channel}", channel.name());
        } catch (IllegalArgumentException e) {
            plugin.getMessageManager().send(sender, "groups.usage-channel");
        }
    }

    /**
     * Sets the local chat range in the plugin config and saves it to disk. Only the admin
     * permission is checked, so the console can use it too. The confirmation prints the parsed
     * double, so "/qc local 50" reports "50.0".
     */
    private void handleLocal(CommandSender sender, String[] args) {
        if (!sender.hasPermission("qchat.admin")) {
            plugin.getMessageManager().send(sender, "general.no-permission");
            return;
        }
        if (args.length < 2) {
            plugin.getMessageManager().send(sender, "general.invalid-args", "{usage}", "/qc local <distance>");
            return;
        }
        try {
            // Input that is not a number throws NumberFormatException, which is caught below, and
            // the config is left unchanged.
            double range = Double.parseDouble(args[1]);
            plugin.getConfig().set("channels.local-range", range);
            plugin.saveConfig();
            plugin.getMessageManager().send(sender, "admin.local-range-set", "{range}", String.valueOf(range));
        } catch (NumberFormatException e) {
            plugin.getMessageManager().send(sender, "general.invalid-number");
        }
    }

    /**
     * Group chat subcommands. args[1] is the action and args[2] is usually the group name; this
     * works because onCommand has already put the subcommand at index 0. With no action, the group
     * help is shown.
     */
    private void handleGroupChat(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, "general.player-only");
            return;
        }
        if (args.length < 2) {
            sendGroupHelp(sender);
            return;
        }

        String action = args[1].toLowerCase();
        GroupManager gm = plugin.getGroupManager();

        ConfigManager cm = plugin.getConfigManager();
        // The plain "gui" is accepted as well as the configured name.
        if (cm.matchesSubcommand(action, "gc", "gui") || action.equalsIgnoreCase("gui")) {
            // gc gui -> open group chat gui
            plugin.getGroupChatGUI().open(player);
        } else if (cm.matchesSubcommand(action, "gc", "members")) {
            handleGroupMembers(player, args);
        } else if (cm.matchesSubcommand(action, "gc", "create")) {
            if (args.length < 3) {
                plugin.getMessageManager().send(sender, "groups.usage-create");
                return;
            }

            // The owned count and the limit both come from the group chat menu. Creation is
            // refused once owned reaches the limit, so with a limit of 3 a player who already owns
            // 3 groups gets the limit error.
            int limit = plugin.getGroupChatGUI().getGroupLimit(player);
            int owned = plugin.getGroupChatGUI().countOwnedGroups(player);

            if (owned >= limit) {
                plugin.getMessageManager().send(sender, "groups.limit-error", "{limit}", String.valueOf(limit));
                return;
            }

            // A null result is read as a name clash and reported as "groups.exists".
            GroupChat newGroup = gm.createGroup(args[2], player);
            if (newGroup == null) {
                plugin.getMessageManager().send(sender, "groups.exists");
            } else {
                plugin.getMessageManager().send(sender, "groups.created", "{group}", newGroup.getName());
            }
        } else if (cm.matchesSubcommand(action, "gc", "menu")) {
            plugin.getGroupChatGUI().openMainMenu(player);
        } else if (cm.matchesSubcommand(action, "gc", "add")) {
            if (args.length < 4) {
                plugin.getMessageManager().send(sender, "groups.usage-add");
                return;
            }
            GroupChat groupToAdd = gm.getGroup(args[2]);
            if (groupToAdd == null) {
                plugin.getMessageManager().send(sender, "groups.not-found");
                return;
            }
            // Adding and removing members need canManage, while style changes below need isLeader.
            if (!gm.canManage(groupToAdd, player.getUniqueId())) {
                plugin.getMessageManager().send(sender, "groups.not-leader");
                return;
            }
            // Bukkit.getPlayer only finds online players, so a target who is offline is reported
            // as unknown even if they have joined before.
            Player targetAdd = Bukkit.getPlayer(args[3]);
            if (targetAdd == null) {
                plugin.getMessageManager().send(sender, "general.unknown-player");
                return;
            }
            gm.addMember(groupToAdd, targetAdd, player);
        } else if (cm.matchesSubcommand(action, "gc", "remove")) {
            if (args.length < 4) {
                plugin.getMessageManager().send(sender, "groups.usage-remove");
                return;
            }
            GroupChat groupToRem = gm.getGroup(args[2]);
            if (groupToRem == null) {
                plugin.getMessageManager().send(sender, "groups.not-found");
                return;
            }
            if (!gm.canManage(groupToRem, player.getUniqueId())) {
                plugin.getMessageManager().send(sender, "groups.not-leader");
                return;
            }
            Player targetRem = Bukkit.getPlayer(args[3]);
            if (targetRem == null) {
                plugin.getMessageManager().send(sender, "general.unknown-player");
                return;
            }
            gm.removeMember(groupToRem, targetRem);
        } else if (cm.matchesSubcommand(action, "gc", "leave")) {
            if (args.length < 3) {
                plugin.getMessageManager().send(sender, "groups.usage-leave");
                return;
            }
            GroupChat groupToLeave = gm.getGroup(args[2]);
            // A missing group and a group the player is not in both give the same not-member
            // message.
            if (groupToLeave == null || !groupToLeave.isMember(player.getUniqueId())) {
                plugin.getMessageManager().send(sender, "groups.not-member");
                return;
            }
            gm.removeMember(groupToLeave, player);
        } else if (cm.matchesSubcommand(action, "gc", "style")) {
            if (args.length < 4) {
                plugin.getMessageManager().send(sender, "groups.usage-style");
                return;
            }
            GroupChat groupToStyle = gm.getGroup(args[2]);
            if (groupToStyle == null) {
                plugin.getMessageManager().send(sender, "groups.not-found");
                return;
            }
            // Style changes are limited to the group leader, a different check from the canManage
            // used by add and remove.
            if (!groupToStyle.isLeader(player.getUniqueId())) {
                plugin.getMessageManager().send(sender, "groups.not-leader");
                return;
            }

            // Only "set" changes the style; any other word in this position resets it to the
            // default.
            String styleAction = args[3].toLowerCase();
            if (styleAction.equals("set")) {
                if (args.length < 5) {
                    plugin.getMessageManager().send(sender, "groups.usage-style");
                    return;
                }
                // Everything from index 4 on is the style text, joined with single spaces and
                // trimmed. For example, "/gc style team set &a[ Team ]" stores "&a[ Team ]".
                StringBuilder sb = new StringBuilder();
                for (int i = 4; i < args.length; i++) {
                    sb.append(args[i]).append(" ");
                }
                String newStyle = sb.toString().trim();
                gm.setStyle(groupToStyle, newStyle);
                plugin.getMessageManager().send(sender, "groups.style-updated", "{name}", groupToStyle.getName(),
                        "{style}", newStyle);
            } else {
                gm.resetStyle(groupToStyle);
                plugin.getMessageManager().send(sender, "groups.style-reset", "{name}", groupToStyle.getName());
            }
        } else if (cm.matchesSubcommand(action, "gc", "list")) {
            plugin.getMessageManager().send(sender, "groups.list-header");
            for (GroupChat gc : gm.getGroups().values()) {
                // Non-members see only groups they belong to; holders of qchat.admin see every
                // group.
                if (gc.isMember(player.getUniqueId()) || player.hasPermission("qchat.admin")) {
                    plugin.getMessageManager().send(sender, "groups.list-item", "{name}", gc.getName(), "{display}",
                            gc.getDisplayName());
                }
            }
        } else if (cm.matchesSubcommand(action, "gc", "automsg")) {
            if (args.length < 4) {
                plugin.getMessageManager().send(sender, "groups.usage-automsg");
                return;
            }
            GroupChat groupToAuto = gm.getGroup(args[2]);
            // Only members can turn on auto-messaging for a group. The group is checked even when
            // turning it off, although the off path clears the setting without using it.
            if (groupToAuto == null || !groupToAuto.isMember(player.getUniqueId())) {
                plugin.getMessageManager().send(sender, "groups.not-member");
                return;
            }
            // Only "on" enables it; any other word clears the player's auto group by storing null.
            if (args[3].equalsIgnoreCase("on")) {
                gm.setAutoGroup(player.getUniqueId(), groupToAuto.getName());
                plugin.getMessageManager().send(sender, "groups.automsg-on", "{group}", groupToAuto.getName());
            } else {
                gm.setAutoGroup(player.getUniqueId(), null);
                plugin.getMessageManager().send(sender, "groups.automsg-off");
            }
        } else {
            sendGroupHelp(sender);
        }
    }

    /**
     * Short help with only the group entries, sent between the same header and footer keys as the
     * full help.
     */
    private void sendGroupHelp(CommandSender sender) {
        plugin.getMessageManager().send(sender, "help.header");
        plugin.getMessageManager().send(sender, "help.player.category-groups");
        plugin.getMessageManager().send(sender, "help.player.entry-gc-gui");
        plugin.getMessageManager().send(sender, "help.player.entry-gc-create");
        plugin.getMessageManager().send(sender, "help.player.entry-gc-list");
        plugin.getMessageManager().send(sender, "help.player.entry-gc-members");
        plugin.getMessageManager().send(sender, "help.player.entry-gc-style");
        plugin.getMessageManager().send(sender, "help.player.entry-gc-automsg");
        plugin.getMessageManager().send(sender, "help.footer");
    }

    /**
     * Full help, sent as a fixed list of message keys grouped into categories and split by blank
     * lines; each line's text comes from the message file.
     */
    private void sendHelp(CommandSender sender) {
        plugin.getMessageManager().send(sender, "help.header");
        plugin.getMessageManager().send(sender, "help.click-to-copy");
        plugin.getMessageManager().send(sender, "help.empty-line");

        plugin.getMessageManager().send(sender, "help.player.category-general");
        plugin.getMessageManager().send(sender, "help.player.entry-help");
        plugin.getMessageManager().send(sender, "help.player.entry-list");
        plugin.getMessageManager().send(sender, "help.player.entry-version");
        plugin.getMessageManager().send(sender, "help.player.entry-ping");
        plugin.getMessageManager().send(sender, "help.empty-line");

        plugin.getMessageManager().send(sender, "help.player.category-comm");
        plugin.getMessageManager().send(sender, "help.player.entry-msg");
        plugin.getMessageManager().send(sender, "help.player.entry-reply");
        plugin.getMessageManager().send(sender, "help.player.entry-channel");
        plugin.getMessageManager().send(sender, "help.player.entry-mentions");
        plugin.getMessageManager().send(sender, "help.player.entry-automsg");
        plugin.getMessageManager().send(sender, "help.player.entry-clear");
        plugin.getMessageManager().send(sender, "help.player.entry-me");
        plugin.getMessageManager().send(sender, "help.player.entry-ignore");
        plugin.getMessageManager().send(sender, "help.empty-line");

        plugin.getMessageManager().send(sender, "help.player.category-groups");
        plugin.getMessageManager().send(sender, "help.player.entry-gc-gui");
        plugin.getMessageManager().send(sender, "help.player.entry-gc-create");
        plugin.getMessageManager().send(sender, "help.player.entry-gc-list");
        plugin.getMessageManager().send(sender, "help.player.entry-gc-members");
        plugin.getMessageManager().send(sender, "help.player.entry-gc-style");
        plugin.getMessageManager().send(sender, "help.player.entry-gc-automsg");
        plugin.getMessageManager().send(sender, "help.empty-line");

        plugin.getMessageManager().send(sender, "help.player.category-friends");
        plugin.getMessageManager().send(sender, "help.player.entry-friend-gui");
        plugin.getMessageManager().send(sender, "help.player.entry-friend-invite");
        plugin.getMessageManager().send(sender, "help.player.entry-friend-accept");
        plugin.getMessageManager().send(sender, "help.player.entry-friend-list");
        plugin.getMessageManager().send(sender, "help.empty-line");

        plugin.getMessageManager().send(sender, "help.footer");
    }

    /**
     * Lists a group's members with their rank labels. It is open to members and to holders of
     * qchat.admin, and the whole list goes out as one message.
     */
    private void handleGroupMembers(Player player, String[] args) {
        if (args.length < 3) {
            plugin.getMessageManager().send(player, "groups.usage-members");
            return;
        }

        String groupName = args[2];
        GroupChat group = plugin.getGroupManager().getGroup(groupName);

        if (group == null) {
            plugin.getMessageManager().send(player, "groups.not-found");
            return;
        }

        if (!group.isMember(player.getUniqueId()) && !player.hasPermission("qchat.admin")) {
            plugin.getMessageManager().send(player, "groups.not-member");
            return;
        }

        List<String> names = new ArrayList<>();
        for (UUID uuid : group.getMembers()) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
            // When the server has no stored name for a UUID, its first 8 characters are shown
            // instead.
            String name = op.getName() != null ? op.getName() : uuid.toString().substring(0, 8);
            GroupChat.GroupRank rank = group.getRank(uuid);
            // A member without a rank is labelled with the "groups.rank-member" text.
            String role = plugin.getMessageManager().getMessage(rank != null ? rank.getKey() : "groups.rank-member");
            // Each entry is the name in yellow plus the role in brackets, written with '&' colour
            // codes; entries are joined with ", ".
            names.add("&e" + name + " &8(&7" + role + "&8)");
        }

        plugin.getMessageManager().send(player, "groups.members-list",
                "{group}", group.getDisplayName(),
                "{members}", String.join(", ", names));
    }
}
