/*
 * Builds the Adventure components for chat lines. processChatMessage turns raw player text into a
 * component: emoji replacement, then an optional stored chat colour, then permission-aware
 * formatting, then MiniMessage parsing, then swapping [item], [inv] and [ender] tokens for
 * interactive parts. formatChat fills a format string with time, tag and channel text and parses
 * it. It then swaps {player} or {displayname} for a name component with hover stats and a /msg
 * suggestion, and {message} for a finished message component. getPlayerComponent builds that name
 * component for formatChat.
 */
package pl.melnoro.qchat.manager;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.libs.kyori.adventure.key.Key;
import pl.melnoro.qchat.libs.kyori.adventure.text.Component;
import pl.melnoro.qchat.libs.kyori.adventure.text.TextReplacementConfig;
import pl.melnoro.qchat.libs.kyori.adventure.text.event.ClickEvent;
import pl.melnoro.qchat.libs.kyori.adventure.text.event.HoverEvent;
import pl.melnoro.qchat.libs.kyori.adventure.text.format.NamedTextColor;
import pl.melnoro.qchat.libs.kyori.adventure.text.minimessage.MiniMessage;

public class ModernChatManager {

    private final QChatPlugin plugin;
    private final MiniMessage miniMessage;

    public ModernChatManager(QChatPlugin plugin) {
        this.plugin = plugin;
        this.miniMessage = MiniMessage.miniMessage();
    }

    /**
     * Przetwarza surową wiadomość czatu: Emotki -> Kolory -> MiniMessage -> Placeholdery Itemowe
     */
    public Component processChatMessage(Player sender, String message) {
        
        // 1. Zamiana Emotek
        String processed = plugin.getEmojiManager().replaceEmojis(message);

        // 2. Aplikowanie wybranego koloru czatu gracza (jeśli jest ustawiony)
        String customColor = plugin.getDatabaseManager().getChatColor(sender.getUniqueId());
        // A null or empty stored colour adds nothing. Both branches put the colour in front of the
        // text before step 3, so the permission-aware formatter handles it together with the
        // message; only the non-"&" value is trimmed first.
        if (customColor != null && !customColor.isEmpty()) {
            if (customColor.startsWith("&")) {
                processed = customColor + processed; // Dodajemy kod koloru MineCraft &
            } else {
                // Zakładamy, że to tag MiniMessage
                processed = customColor.trim() + processed;
            }
        }

        // 3. Formatowanie kolorów z uwzględnieniem uprawnień gracza
        processed = plugin.getModernFormatter().formatWithPermissions(sender, processed);
        
        // 4. Deserializacja MiniMessage
        Component component = miniMessage.deserialize(processed);

        // 5. Placeholdery interaktywne
        component = replaceItemDisplay(sender, component);
        // The three replacements run in sequence, each on the result of the one before, so item
        // tokens are handled first, then inventory, then ender chest.
        component = replaceInventoryDisplay(sender, component);
        component = replaceEnderDisplay(sender, component);

        return component;
    }

    private Component replaceInventoryDisplay(Player player, Component input) {
        TextReplacementConfig config = TextReplacementConfig.builder()
            .match(Pattern.compile("\\[inv(entory)?\\]", Pattern.CASE_INSENSITIVE))
            .replacement((result, builder) -> {
                // The lambda runs once per match, so a message with "[inv]" twice creates two
                // separate snippets, each a snapshot of the contents at send time.
                String id = plugin.getSnippetManager().createInventorySnippet(player.getUniqueId(), player.getName(), player.getInventory().getContents());
                
                // Pobieranie tekstów z MessageManager
                String text = plugin.getMessageManager().getMessage("sharing.inv-text").replace("{player}", player.getName());
                
                // Parsowanie ciągu na Component za pomocą wbudowanego parsera
                return plugin.getModernFormatter().parse(text)
                    .clickEvent(ClickEvent.runCommand("/qc view " + id))
                    .hoverEvent(HoverEvent.showText(plugin.getModernFormatter().parse(plugin.getMessageManager().getMessage("sharing.hover"))));
            })
            .build();
            
        // No replacement limit is set, so every matching token in the component is replaced.
        return input.replaceText(config);
    }

    private Component replaceEnderDisplay(Player player, Component input) {
        TextReplacementConfig config = TextReplacementConfig.builder()
            .match(Pattern.compile("\\[ender(chest)?\\]", Pattern.CASE_INSENSITIVE))
            .replacement((result, builder) -> {
                // Like the inventory case, every "[ender]" or "[enderchest]" match stores its own
                // ender chest snapshot and links to it through "/qc view <id>".
                String id = plugin.getSnippetManager().createEnderSnippet(player.getUniqueId(), player.getName(), player.getEnderChest().getContents());
                String text = plugin.getMessageManager().getMessage("sharing.ender-text").replace("{player}", player.getName());
                
                return plugin.getModernFormatter().parse(text)
                    .clickEvent(ClickEvent.runCommand("/qc view " + id))
                    .hoverEvent(HoverEvent.showText(plugin.getModernFormatter().parse(plugin.getMessageManager().getMessage("sharing.hover"))));
            })
            .build();

        return input.replaceText(config);
    }

    private Component replaceItemDisplay(Player player, Component input) {
        ItemStack item = player.getInventory().getItemInMainHand();
        // With an empty main hand the method returns early, so "[item]", "[i]" and "[hand]" stay
        // in the message as literal text.
        if (item == null || item.getType() == Material.AIR) return input;

        TextReplacementConfig config = TextReplacementConfig.builder()
            .match(Pattern.compile("\\[(item|i|hand)\\]", Pattern.CASE_INSENSITIVE))
            .replacement((result, builder) -> {
                // Pobranie nazwy przedmiotu
                String itemName = item.hasItemMeta() && item.getItemMeta().hasDisplayName()
                    ? item.getItemMeta().getDisplayName()
                    : item.getType().name().replace("_", " ").toLowerCase();

                // Tworzenie komponentu z HoverEvent z prawdziwym przedmiotem
                Component itemComponent = Component.text("[" + itemName + "]")
                    .color(NamedTextColor.AQUA);
                
                // Only the material key and amount go into the hover, for example
                // "minecraft:diamond_sword" with amount 1, so the preview shows the base item
                // without its meta. Any exception leaves the aqua "[name]" text without a hover;
                // without a display name the label comes from the material, so DIAMOND_SWORD
                // becomes "[diamond sword]".
                try {
                    // Podgląd przedmiotu przez showItem() z Adventure
                    Key key = Key.key(item.getType().getKey().toString());
                    HoverEvent.ShowItem showItem = HoverEvent.ShowItem.showItem(key, item.getAmount());
                    itemComponent = itemComponent.hoverEvent(HoverEvent.showItem(showItem));
                } catch (Exception ignored) {
                    // Ignoruj błędy w showItem() - w razie problemu komponent zostaje bez podglądu przedmiotu
                }

                return itemComponent;
            })
            .build();

        return input.replaceText(config);
    }

    /**
     * Formatuje finalną wiadomość czatu na podstawie podanego formatu
     */
    public Component formatChat(Player sender, String formatStr, Component messageComponent) {
        // The time comes from the server's local clock in 24-hour form, for example "14:05".
        String time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        
        // prefix is never assigned anything else, so "{prefix}" is always removed from the format.
        String prefix = "";
        String tagPrefix = "";
        
        // Integracja z TagsManagerem
        if (plugin.getTagsManager() != null) {
            // If there is no TagsManager, tagPrefix stays empty and "{tag_prefix}" is removed.
            tagPrefix = plugin.getTagsManager().getUserTagDisplay(sender);
        }

        // Pobieranie formatu kanału gracza (pusty dla kanału globalnego)
        String channelFormat = "";
        ChannelManager.ChatChannel channel = plugin.getChannelManager().getChannel(sender.getUniqueId());
        if (channel != ChannelManager.ChatChannel.GLOBAL) {
            // A non-global channel reads "channels.formats.<name in lower case>", and a missing
            // key gives "". The global channel always gives an empty channel format.
            channelFormat = plugin.getConfigManager().getConfig().getString("channels.formats." + channel.name().toLowerCase(), "");
        }
        
        // These are plain string replacements done before parsing, so formatting inside tag or
        // channel values is read by the parser together with the rest of the format.
        String finalFormatStr = formatStr.replace("{time}", time)
                                         .replace("{prefix}", prefix)
                                         .replace("{tag_prefix}", tagPrefix)
                                         .replace("{channel}", channelFormat);
                                         
        // Bez formatu kanału usuwamy pozostałą spację na początku
        if (channelFormat.isEmpty() && finalFormatStr.startsWith(" ")) {
            // Only one leading space is removed. For example, "{channel} {player}" with no channel
            // becomes " {player}" and then "{player}".
            finalFormatStr = finalFormatStr.substring(1);
        }

        // Deserializacja całego schematu
        Component format = plugin.getModernFormatter().parse(finalFormatStr);
        
        // Wstawianie komponentów (Player name Hover/Click)
        format = format.replaceText(TextReplacementConfig.builder()
            .match("\\{(player|displayname)\\}")
            .replacement(getPlayerComponent(sender))
            .build());

        // Wstawianie samej wiadomości
        format = format.replaceText(TextReplacementConfig.builder()
            .match("\\{message\\}")
            .replacement(messageComponent)
            .build());

        return format;
    }

    private Component getPlayerComponent(Player player) {
        // The count feeds the "{messages}" line of the hover.
        int msgCount = plugin.getStatsManager().getMessageCount(player.getUniqueId());
        
        String nick = plugin.getDatabaseManager().getNickname(player.getUniqueId());
        Component nameComponent;
        
        // Jeśli mamy nick, zinterpretuj jego kolory i użyj jego
        if (nick != null && !nick.isEmpty()) {
            String formattedNick = nick;
            // A nick containing "&" first goes through the permission-aware formatter; any other
            // nick is parsed directly as MiniMessage.
            if (formattedNick.contains("&")) {
                formattedNick = plugin.getModernFormatter().formatWithPermissions(player, formattedNick);
            }
            nameComponent = miniMessage.deserialize(formattedNick);
        } else {
            nameComponent = Component.text(player.getName());
        }

        Component hoverText = plugin.getMessageManager().getComponent("hover.player-stats.player", "{player}", player.getName())
            .append(Component.newline())
            .append(plugin.getMessageManager().getComponent("hover.player-stats.messages", "{messages}", String.valueOf(msgCount)))
            .append(Component.newline())
            .append(plugin.getMessageManager().getComponent("hover.player-stats.click"));

        // The click suggests "/msg <real name> " with a trailing space, so the player can type the
        // message at once. The real account name is used even when a nick is shown.
        return nameComponent
            .hoverEvent(HoverEvent.showText(hoverText))
            .clickEvent(ClickEvent.suggestCommand("/msg " + player.getName() + " "));
    }
}
