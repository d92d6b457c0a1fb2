package pl.melnoro.qchat.commands;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;

/**
 * /automsg <player> turns every chat line of the sender into a private message to that player;
 * /automsg off turns it off. The chat listener reads the plugin's auto-message map and drops the
 * entry by itself once the target has left.
 */
public class AutoMsgCommand implements CommandExecutor {
    private final QChatPlugin plugin;

    public AutoMsgCommand(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, "general.player-only");
            return true;
        }

        if (args.length < 1) {
            plugin.getMessageManager().send(player, "general.invalid-args", "{usage}", "/" + label + " <player>|off");
            return true;
        }

        if (args[0].equalsIgnoreCase("off")) {
            plugin.getAutoMsgTargets().remove(player.getUniqueId());
            plugin.getMessageManager().send(player, "automsg.off");
            return true;
        }

        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            plugin.getMessageManager().send(player, "general.unknown-player", "{player}", args[0]);
            return true;
        }
        if (target.equals(player)) {
            plugin.getMessageManager().send(player, "general.self-target");
            return true;
        }

        // One target per sender: a new target replaces the previous one.
        plugin.getAutoMsgTargets().put(player.getUniqueId(), target.getUniqueId());
        plugin.getMessageManager().send(player, "automsg.on", "{player}", target.getName());
        return true;
    }
}
