package pl.melnoro.qchat.manager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

import pl.melnoro.qchat.QChatPlugin;

/**
 * Tracks which players still owe a captcha; a player stays pending until solve is called.
 */
public class CaptchaManager {

    private final QChatPlugin plugin;
    private final Set<UUID> pendingCaptcha = new HashSet<>();

    public CaptchaManager(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    public void requireCaptcha(Player player) {
        pendingCaptcha.add(player.getUniqueId());
        plugin.getCaptchaGUI().open(player);
    }

    public boolean isPending(UUID uuid) {
        return pendingCaptcha.contains(uuid);
    }

    public void solve(Player player) {
        pendingCaptcha.remove(player.getUniqueId());
        plugin.getMessageManager().send(player, "captcha.success");
    }

    public void fail(Player player) {
        // Handle failure (e.g. timeout or wrong answer)
        plugin.getMessageManager().send(player, "captcha.fail");
        // Closing, not opening over it: CaptchaListener reopens a closed captcha once, and a menu
        // opened over another would close that one and be reopened again without end.
        player.closeInventory();
    }
}
