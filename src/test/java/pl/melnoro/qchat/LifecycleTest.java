/*
 * Checks the plugin's startup, language reload and shutdown. Enabling must write the listed data
 * files, and the version command must report the plugin's version. Rewriting the language in
 * config.yml and reloading must change the messages, and disabling must close the database.
 */
package pl.melnoro.qchat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.standin.StandInPlayer;
import org.junit.jupiter.api.Test;

class LifecycleTest extends QChatTestBase {

    @Test
    void enableWritesFilesAndAnswersVersion() {
        File folder = plugin.getDataFolder();
        // After enable, each listed default file, including the English messages and the database,
        // must exist as a file in the data folder.
        for (String name : List.of("config.yml", "filters.yml", "tags.yml", "games.yml", "auto-responder.yml",
                "commands.yml", "emojis.yml", "messages/lang_en.yml", "database.db")) {
            assertTrue(new File(folder, name).isFile(), name);
        }
        StandInPlayer steve = join("Steve");
        assertTrue(say(steve, "/qc version").stream().anyMatch(line -> line.contains(plugin.getDescription().getVersion())));
    }

    @Test
    void polishIsBuiltInAndTheFallbackForAnUnknownLanguage() throws Exception {
        StandInPlayer admin = join("Admin", "qchat.admin", "qchat.admin.debug");
        String english = message("admin.reload-success");
        Path config = new File(plugin.getDataFolder(), "config.yml").toPath();
        // For pl, and for de, which has no built-in file, the language line is rewritten in place
        // by regex and reloaded. The reload reply must then differ from the English text, and the
        // debug command must still report that all critical keys are present.
        for (String language : List.of("pl", "de")) {
            Files.writeString(config, Files.readString(config).replaceFirst("language: \\w+", "language: " + language));
            List<String> answer = say(admin, "/qc reload");
            assertTrue(answer.contains(message("admin.reload-success")) && !answer.contains(english), answer::toString);
            List<String> debug = say(admin, "/qca debug");
            assertTrue(debug.contains("✔ All critical keys verified!"), debug::toString);
        }
    }

    @Test
    void disableClosesTheDatabase() throws Exception {
        server.getPluginManager().disablePlugin(plugin);
        assertFalse(plugin.isEnabled());
        // Either outcome is accepted: the connection has been cleared to null or it is closed.
        assertTrue(plugin.getDatabaseManager().getConnection() == null || plugin.getDatabaseManager().getConnection().isClosed());
    }
}
