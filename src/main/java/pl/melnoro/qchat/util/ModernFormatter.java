package pl.melnoro.qchat.util;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.libs.kyori.adventure.platform.bukkit.BukkitAudiences;
import pl.melnoro.qchat.libs.kyori.adventure.text.Component;
import pl.melnoro.qchat.libs.kyori.adventure.text.minimessage.MiniMessage;
import pl.melnoro.qchat.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Turns text with MiniMessage tags and/or legacy colour codes into Components, and owns the
 * plugin's single BukkitAudiences.
 */
public class ModernFormatter {

    private static final String COLOR_CODES = "0123456789abcdef";
    private static final String[] COLOR_TAGS = {
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"
    };
    private static final String HEX_DIGITS = "0123456789abcdefABCDEF";

    /**
     * Section-sign output with hex colours in the §x§r§r§g§g§b§b form Bukkit strings use.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character(LegacyComponentSerializer.SECTION_CHAR)
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final BukkitAudiences audiences;

    public ModernFormatter(QChatPlugin plugin) {
        this.audiences = BukkitAudiences.create(plugin);
    }

    public Component parse(String text) {
        if (text == null || text.isEmpty()) return Component.empty();
        return miniMessage.deserialize(convertLegacyToTags(text));
    }

    /**
     * Replaces &/§ codes with MiniMessage tags: &a, &#RRGGBB and &x&R&R&G&G&B&B become colours,
     * &l etc. decorations, &r a reset. As in legacy text, a colour code ends the decorations
     * opened since the previous colour. A '&' not followed by a code is left alone.
     */
    public String convertLegacyToTags(String text) {
        if (text == null || (text.indexOf('&') < 0 && text.indexOf('§') < 0)) return text;

        StringBuilder sb = new StringBuilder(text.length() + 16);
        List<String> openDecorations = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if ((c != '&' && c != '§') || i + 1 >= text.length()) {
                sb.append(c);
                i++;
                continue;
            }
            char code = Character.toLowerCase(text.charAt(i + 1));

            String hex = null;
            int consumed = 0;
            if (code == '#' && isHex(text, i + 2, 6)) {
                hex = text.substring(i + 2, i + 8);
                consumed = 8;
            } else if (code == 'x' && isRepeatedHex(text, i + 2, c)) {
                StringBuilder h = new StringBuilder(6);
                for (int k = 0; k < 6; k++) {
                    h.append(text.charAt(i + 3 + k * 2));
                }
                hex = h.toString();
                consumed = 14;
            }

            if (hex != null) {
                closeDecorations(sb, openDecorations);
                sb.append("<#").append(hex.toLowerCase()).append('>');
                i += consumed;
                continue;
            }

            int colorIndex = COLOR_CODES.indexOf(code);
            String decoration = decorationTag(code);
            if (colorIndex >= 0) {
                closeDecorations(sb, openDecorations);
                sb.append('<').append(COLOR_TAGS[colorIndex]).append('>');
            } else if (decoration != null) {
                sb.append('<').append(decoration).append('>');
                openDecorations.add(decoration);
            } else if (code == 'r') {
                openDecorations.clear();
                sb.append("<reset>");
            } else {
                sb.append(c);
                i++;
                continue;
            }
            i += 2;
        }
        return sb.toString();
    }

    public String tagsToLegacy(String text) {
        if (text == null) return null;
        return LEGACY.serialize(parse(text));
    }

    /**
     * Tags already in the text (such as a chat colour chosen in the GUI) are kept either way; only
     * the player's own & codes depend on qchat.color.
     */
    public String formatWithPermissions(Player player, String text) {
        if (text == null) return null;
        if (player.hasPermission("qchat.color")) {
            return convertLegacyToTags(text);
        }
        return text;
    }

    public void sendMessage(CommandSender sender, Component component) {
        if (sender == null || component == null) return;
        audiences.sender(sender).sendMessage(component);
    }

    public void sendMessage(CommandSender sender, String message) {
        if (sender == null || message == null) return;
        audiences.sender(sender).sendMessage(parse(message));
    }

    /**
     * all() covers every online player and the console.
     */
    public void broadcast(String message) {
        if (message == null) return;
        audiences.all().sendMessage(parse(message));
    }

    public BukkitAudiences getAudiences() {
        return audiences;
    }

    /**
     * After closing, the audiences hand out empty audiences, so late calls send nothing instead of
     * failing.
     */
    public void shutdown() {
        audiences.close();
    }

    private static String decorationTag(char code) {
        return switch (code) {
            case 'k' -> "obfuscated";
            case 'l' -> "bold";
            case 'm' -> "strikethrough";
            case 'n' -> "underlined";
            case 'o' -> "italic";
            default -> null;
        };
    }

    private static void closeDecorations(StringBuilder sb, List<String> open) {
        for (int k = open.size() - 1; k >= 0; k--) {
            sb.append("</").append(open.get(k)).append('>');
        }
        open.clear();
    }

    private static boolean isHex(String text, int from, int count) {
        if (from + count > text.length()) return false;
        for (int k = from; k < from + count; k++) {
            if (HEX_DIGITS.indexOf(text.charAt(k)) < 0) return false;
        }
        return true;
    }

    /**
     * Checks for the six "&R" pairs that follow "&x", all with the same code character.
     */
    private static boolean isRepeatedHex(String text, int from, char marker) {
        if (from + 12 > text.length()) return false;
        for (int k = 0; k < 6; k++) {
            if (text.charAt(from + k * 2) != marker) return false;
            if (HEX_DIGITS.indexOf(text.charAt(from + k * 2 + 1)) < 0) return false;
        }
        return true;
    }
}
