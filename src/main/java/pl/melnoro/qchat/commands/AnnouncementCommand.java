/*
 * Sends an announcement to a chosen audience in one of five display forms. The first argument
 * picks recipients through getRecipients, and the second picks the form (chat, title, subtitle,
 * actionbar or bossbar, in any case). The remaining words are joined and parsed once by the modern
 * formatter into a component that is reused for every recipient. Title, subtitle, action-bar and
 * boss-bar output go through the formatter's Adventure audiences, while chat output goes through
 * the message manager with the configured prefix prepended.
 */
package pl.melnoro.qchat.commands;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.libs.kyori.adventure.bossbar.BossBar;
import pl.melnoro.qchat.libs.kyori.adventure.platform.bukkit.BukkitAudiences;
import pl.melnoro.qchat.libs.kyori.adventure.text.Component;
import pl.melnoro.qchat.libs.kyori.adventure.title.Title;

public class AnnouncementCommand implements CommandExecutor {
    private final QChatPlugin plugin;

    public AnnouncementCommand(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        BukkitAudiences audiences = plugin.getModernFormatter().getAudiences();
        if (!sender.hasPermission("qchat.announce")) {
            plugin.getMessageManager().send(sender, "general.no-permission");
            return true;
        }

        // Three arguments are the minimum: target, type and at least one word of text; for example
        // "all title Hello world" yields the text "Hello world".
        if (args.length < 3) {
            plugin.getMessageManager().send(sender, "admin.announce-usage");
            return true;
        }

        String targetStr = args[0];
        String typeStr = args[1].toLowerCase();
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        Component component = plugin.getModernFormatter().parse(text);
        Component prefix = plugin.getMessageManager().getComponent("announce.prefix");

        // An empty list covers an unknown or offline single name as well as a "rank:" or "all"
        // target with no matching online players; each of these reports unknown player.
        List<Player> recipients = getRecipients(sender, targetStr);
        if (recipients.isEmpty()) {
            plugin.getMessageManager().send(sender, "general.unknown-player");
            return true;
        }

        for (Player p : recipients) {
            // The type is only validated inside the loop, so an unknown type reports the error and
            // returns on the first recipient: nobody receives anything and the success message is
            // not sent.
            switch (typeStr) {
                case "chat":
                    plugin.getMessageManager().send(p, prefix.append(component));
                    break;
                case "title":
                    // Titles fade in over 0.5 s, stay for 3.5 s and fade out over 1 s; the title
                    // and subtitle cases differ only in which slot holds the text.
                    Title titleObj = Title.title(component, Component.empty(), Title.Times.times(Duration.ofMillis(500), Duration.ofMillis(3500), Duration.ofMillis(1000)));
                    audiences.player(p).showTitle(titleObj);
                    break;
                case "subtitle":
                    Title subtitleObj = Title.title(Component.empty(), component, Title.Times.times(Duration.ofMillis(500), Duration.ofMillis(3500), Duration.ofMillis(1000)));
                    audiences.player(p).showTitle(subtitleObj);
                    break;
                case "actionbar":
                    audiences.player(p).sendActionBar(component);
                    break;
                case "bossbar":
                    BossBar advBar = BossBar.bossBar(component, 1.0f, BossBar.Color.PURPLE, BossBar.Overlay.PROGRESS);
                    audiences.player(p).showBossBar(advBar);
                    // The delay is in server ticks, so 100 ticks hides the bar about 5 seconds
                    // later at the nominal 20 ticks per second; the lambda captures this
                    // recipient's own bar instance, so each bar is hidden independently.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> audiences.player(p).hideBossBar(advBar), 100L);
                    break;
                default:
                    plugin.getMessageManager().send(sender, "admin.announce-type-error", "{type}", typeStr);
                    return true;
            }
        }

        plugin.getMessageManager().send(sender, "admin.announce-success");
        return true;
    }

    /**
     * Resolves the target string: "*" or "all" (any case) means every online player; "rank:NAME"
     * keeps online players holding either group.NAME or rank.NAME, so "rank:vip" checks group.vip
     * and rank.vip; anything else is looked up as one online player by name, giving an empty list
     * if none is found.
     */
    private List<Player> getRecipients(CommandSender sender, String targetStr) {
        List<Player> targetPlayers = new ArrayList<>();
        if (targetStr.equals("*") || targetStr.equalsIgnoreCase("all")) {
            targetPlayers.addAll(Bukkit.getOnlinePlayers());
        } else if (targetStr.startsWith("rank:")) {
            // substring(5) drops the five characters of "rank:".
            String rank = targetStr.substring(5);
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("group." + rank) || p.hasPermission("rank." + rank)) {
                    targetPlayers.add(p);
                }
            }
        } else {
            Player p = Bukkit.getPlayer(targetStr);
            if (p != null) targetPlayers.add(p);
        }
        return targetPlayers;
    }
}
