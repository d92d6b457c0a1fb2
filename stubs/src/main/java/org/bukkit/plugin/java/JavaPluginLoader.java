// Stand-in for the Bukkit API: only the members qChat and adventure-platform-bukkit call.
// Loads a plugin jar or class folder the way Bukkit's loader does, for the stand-in server.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.standin.StandInServer;

public final class JavaPluginLoader {
    record Init(StandInServer server, PluginDescriptionFile description, File file, File dataFolder) {
    }

    static final ThreadLocal<Init> PENDING = new ThreadLocal<>();

    private JavaPluginLoader() {
    }

    public static PluginDescriptionFile readDescription(File file) throws IOException {
        byte[] yml = readEntry(file, "plugin.yml");
        if (yml == null) {
            throw new IOException("No plugin.yml in " + file);
        }
        return new PluginDescriptionFile(new InputStreamReader(new ByteArrayInputStream(yml), StandardCharsets.UTF_8));
    }

    /** Creates the main class through a class loader whose parent is the server's; onEnable is not called yet. */
    public static JavaPlugin load(StandInServer server, File file, PluginDescriptionFile description) throws Exception {
        File dataFolder = new File(server.getWorkFolder(), "plugins" + File.separator + description.getName());
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, StandInServer.class.getClassLoader());
        PENDING.set(new Init(server, description, file, dataFolder));
        try {
            Class<?> main = Class.forName(description.getMain(), true, loader);
            return main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }

    /** An entry of a plugin jar or class folder, or null. */
    public static byte[] readEntry(File file, String name) throws IOException {
        if (file.isDirectory()) {
            File entry = new File(file, name);
            return entry.isFile() ? Files.readAllBytes(entry.toPath()) : null;
        }
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry(name);
            if (entry == null || entry.isDirectory()) {
                return null;
            }
            return jar.getInputStream(entry).readAllBytes();
        }
    }
}
