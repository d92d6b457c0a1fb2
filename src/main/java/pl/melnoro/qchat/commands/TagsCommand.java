package pl.melnoro.qchat.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;

/**
 * /tags opens the tags GUI, /tags reset clears the active tag and /tags <id> chooses one from
 * tags.yml. Choosing needs the same permission as a click in the GUI: qchat.tag.<id> or
 * qchat.tag.all.
 */
public class TagsCommand implements CommandExecutor {
    private final QChatPlugin plugin;

    public TagsCommand(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageManager().send(sender, "general.player-only");
            return true;
        }

        // The tags manager only exists while modules.tags was on at enable.
        if (plugin.getTagsManager() == null) {
            plugin.getMessageManager().send(player, "general.feature-disabled");
            return true;
        }

        if (args.length == 0) {
            plugin.getTagsGUI().open(player);
            return true;
        }

        if (args[0].equalsIgnoreCase("reset")) {
            plugin.getTagsManager().clearTag(player);
            plugin.getMessageManager().send(player, "tags.reset");
            return true;
        }

        String tagId = findTagId(args[0]);
        if (tagId == null) {
            plugin.getMessageManager().send(player, "tags.not-found", "{tag}", args[0]);
            return true;
        }

        if (!player.hasPermission("qchat.tag." + tagId) && !player.hasPermission("qchat.tag.all")) {
            plugin.getMessageManager().send(player, "general.no-permission");
            return true;
        }

        // Goes through the manager, so the chat shows the new tag at once and the database keeps
        // it for the next join.
        plugin.getTagsManager().setTag(player, tagId);
        plugin.getMessageManager().send(player, "tags.set", "{tag}", tagId);
        return true;
    }

    /**
     * Returns the id as written in tags.yml, matched exactly first and then ignoring case, or null
     * when tags.yml has no such tag.
     */
    private String findTagId(String input) {
        ConfigurationSection tags = plugin.getConfigManager().getTagsConfig().getConfigurationSection("tags");
        if (tags == null) {
            return null;
        }
        if (tags.getConfigurationSection(input) != null) {
            return input;
        }
        for (String id : tags.getKeys(false)) {
            if (id.equalsIgnoreCase(input) && tags.getConfigurationSection(id) != null) {
                return id;
            }
        }
        return null;
    }
}
