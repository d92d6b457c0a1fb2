/*
 * Lets a player with the nick permission set or clear a nickname stored through the database
 * manager. "off" or "reset" (any case) clears the stored value and restores the account name as
 * display name. Any other nickname is length-checked on its visible text, and needs the colour
 * permission when it carries formatting. It is then stored raw and applied as display name after
 * the formatter converts its tags to legacy codes.
 */
package pl.melnoro.qchat.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;

public class NickCommand implements CommandExecutor {
    private final QChatPlugin plugin;

    public NickCommand(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, "general.player-only");
            return true;
        }

        if (!player.hasPermission("qchat.nick")) {
            plugin.getMessageManager().send(player, "general.no-permission");
            return true;
        }

        if (args.length == 0) {
            plugin.getMessageManager().send(player, "nick.usage");
            return true;
        }

        // Only the first argument is used, so a nickname cannot contain spaces and extra words are
        // ignored.
        String nick = args[0];

        if (nick.equalsIgnoreCase("off") || nick.equalsIgnoreCase("reset")) {
            plugin.getDatabaseManager().setNickname(player.getUniqueId(), null);
            player.setDisplayName(player.getName());
            plugin.getMessageManager().send(player, "nick.reset");
            return true;
        }

        // Tags in angle brackets and &-codes (any case) are removed to measure visible length:
        // "<red>Bob" becomes "Bob" (3, accepted), while "&aAb" becomes "Ab" (2, rejected).
        String strippedNick = nick.replaceAll("(?i)<[^>]*>|&[0-9a-fk-or]", "");
        if (strippedNick.length() < 3 || strippedNick.length() > 16) {
            plugin.getMessageManager().send(player, "nick.length-error");
            return true;
        }

        // Any tag or &-code (the raw input differs from the stripped text), "#" or "&" needs the
        // colour permission.
        if ((nick.contains("#") || !nick.equals(strippedNick) || nick.contains("&")) && !player.hasPermission("qchat.nick.color")) {
            plugin.getMessageManager().send(player, "nick.no-color-perm");
            return true;
        }

        // The raw nickname, tags included, is what gets stored and echoed back; only the display
        // name receives the legacy conversion.
        plugin.getDatabaseManager().setNickname(player.getUniqueId(), nick);
        player.setDisplayName(plugin.getModernFormatter().tagsToLegacy(nick));
        plugin.getMessageManager().send(player, "nick.set", "{nick}", nick);
        return true;
    }
}
