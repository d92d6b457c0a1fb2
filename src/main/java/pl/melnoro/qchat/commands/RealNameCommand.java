/*
 * Finds which online player is using a given nickname. It scans online players in order, strips
 * formatting from each stored nickname, and answers with the first one whose plain text contains
 * the query, ignoring case.
 */
package pl.melnoro.qchat.commands;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;

public class RealNameCommand implements CommandExecutor {
    private final QChatPlugin plugin;

    public RealNameCommand(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            plugin.getMessageManager().send(sender, "nick.realname-usage");
            return true;
        }

        String queryNick = args[0].toLowerCase();

        for (Player player : Bukkit.getOnlinePlayers()) {
            String nick = plugin.getDatabaseManager().getNickname(player.getUniqueId());
            if (nick != null) {
                // Removes anything in angle brackets and '&' or '§' colour and format codes, then
                // lowercases. For example, "&aBob<bold>" becomes "bob", which the query "bo"
                // matches.
                String stripped = nick.replaceAll("(?i)<[^>]*>|&[0-9a-fk-or]|§[0-9a-fk-or]", "").toLowerCase();
                if (stripped.contains(queryNick)) {
                    plugin.getMessageManager().send(sender, "nick.realname",
                            "{nick}", nick,
                            "{player}", player.getName());
                    // The first match wins, so when several nicknames contain the query, the order
                    // of online players decides which is reported.
                    return true;
                }
            }
        }

        plugin.getMessageManager().send(sender, "nick.not-found");
        return true;
    }
}
