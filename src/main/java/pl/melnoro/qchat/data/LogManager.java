/*
 * Appends each chat line to logs/chat.log under the plugin's data folder, prefixed with a local
 * timestamp in brackets and kept after any earlier content. The constructor opens one writer, and
 * log() and close() share it under the instance lock. If opening fails, the writer stays null and
 * both methods return at once.
 */
package pl.melnoro.qchat.data;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

import pl.melnoro.qchat.QChatPlugin;

/**
 * Appends timestamped lines to logs/chat.log in the data folder. Chat arrives on several threads,
 * so writes are synchronized and flushed line by line.
 */
public class LogManager {

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final QChatPlugin plugin;
    private BufferedWriter writer;

    public LogManager(QChatPlugin plugin) {
        this.plugin = plugin;
        File file = new File(plugin.getDataFolder(), "logs/chat.log");
        try {
            // The parent is created first because the writer creates the file but not a missing
            // logs folder. This does nothing when the folder already exists.
            Files.createDirectories(file.getParentFile().toPath());
            writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Without a file the plugin still runs; log() then does nothing.
            plugin.getLogger().log(Level.WARNING, "Could not open the chat log " + file, e);
        }
    }

    public synchronized void log(String line) {
        if (writer == null) return;
        try {
            // The timestamp has second precision and no time zone, in the form "[yyyy-MM-dd
            // HH:mm:ss] " followed by the line.
            writer.write("[" + LocalDateTime.now().format(TIMESTAMP) + "] " + line);
            writer.newLine();
            writer.flush();
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write to the chat log: " + e.getMessage());
        }
    }

    public synchronized void close() {
        if (writer == null) return;
        try {
            writer.close();
        } catch (IOException e) {
            plugin.getLogger().warning("Could not close the chat log: " + e.getMessage());
        }
        // The writer is cleared even when close throws. A failed close therefore still stops later
        // writes, and a second close() returns at once.
        writer = null;
    }
}
