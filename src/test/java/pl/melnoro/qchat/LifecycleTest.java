package pl.melnoro.qchat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

class LifecycleTest extends QChatTestBase {

    @Test
    void enableWritesFilesAndAnswersVersion() {
        File folder = plugin.getDataFolder();
        for (String name : List.of("config.yml", "filters.yml", "tags.yml", "games.yml", "auto-responder.yml",
                "commands.yml", "emojis.yml", "messages/lang_en.yml", "database.db")) {
            assertTrue(new File(folder, name).isFile(), name);
        }
        StandInPlayer steve = join("Steve");
        assertTrue(say(steve, "/qc version").stream().anyMatch(line -> line.contains(plugin.getDescription().getVersion())));
    }

    @Test
    void disableClosesTheDatabase() throws Exception {
        server.getPluginManager().disablePlugin(plugin);
        assertFalse(plugin.isEnabled());
        assertTrue(plugin.getDatabaseManager().getConnection() == null || plugin.getDatabaseManager().getConnection().isClosed());
    }
}
