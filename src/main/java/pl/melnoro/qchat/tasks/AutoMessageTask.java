package pl.melnoro.qchat.tasks;

import java.util.List;

import org.bukkit.scheduler.BukkitRunnable;

import pl.melnoro.qchat.QChatPlugin;
import pl.melnoro.qchat.libs.kyori.adventure.text.Component;

public class AutoMessageTask extends BukkitRunnable {
    
    private final QChatPlugin plugin;
    private int index = 0;

    public AutoMessageTask(QChatPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        // The switch and the list are read on every run, so /qca automsg toggle and reload apply.
        if (!plugin.getConfigManager().getConfig().getBoolean("auto-messages.enabled")) return;
        List<String> messages = plugin.getConfigManager().getConfig().getStringList("auto-messages.messages");
        if (messages.isEmpty()) return;
        if (index >= messages.size()) index = 0;
        
        // Pobierz wiadomość
        String rawMsg = messages.get(index);
        
        // Podmień {prefix} na prefix z configu (domyślnie pusty)
        String prefix = plugin.getConfigManager().getConfig().getString("settings.prefix", "");
        // The prefix is read on every run too, so prefix changes apply to the next broadcast.
        rawMsg = rawMsg.replace("{prefix}", prefix);

        // Parsuj i wyślij
        Component component = plugin.getModernFormatter().parse(rawMsg);
        plugin.getModernFormatter().getAudiences().all().sendMessage(component);

        // Logika następnej wiadomości
        index++;
        if (index >= messages.size()) {
            // With three messages the order is 0, 1, 2, 0.
            index = 0; // Reset licznika, pętla jest nieskończona
        }
    }
}
