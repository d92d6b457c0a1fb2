// Stand-in for the Bukkit API: only the members qChat and adventure-platform-bukkit call.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** plugin.yml. adventure-platform-bukkit sets the softDepend field by reflection, so it is a plain List field. */
public final class PluginDescriptionFile {
    private String name;
    private String version;
    private String main;
    private String description;
    private String prefix;
    private List<String> authors = new ArrayList<>();
    private List<String> depend = new ArrayList<>();
    private List<String> softDepend = new ArrayList<>();
    private Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    /**
     * Bad input throws IllegalArgumentException here, where Bukkit throws its checked
     * InvalidDescriptionException.
     */
    public PluginDescriptionFile(Reader reader) {
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        if (!(data instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        // This stub only swaps spaces for underscores; Bukkit also rejects names with characters
        // other than letters, digits, space, underscore, dot and hyphen.
        name = required(map, "name").replace(' ', '_');
        version = required(map, "version");
        // Taken as given here, while Bukkit rejects a main class inside the org.bukkit namespace.
        main = required(map, "main");
        description = map.get("description") == null ? null : map.get("description").toString();
        prefix = map.get("prefix") == null ? null : map.get("prefix").toString();
        if (map.get("author") != null) {
            authors.add(map.get("author").toString());
        }
        authors.addAll(strings(map.get("authors")));
        depend = strings(map.get("depend"));
        softDepend = strings(map.get("softdepend"));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> values = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> v) {
                    v.forEach((k, val) -> values.put(String.valueOf(k), val));
                }
                commands.put(String.valueOf(e.getKey()), values);
            }
        }
    }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName.replace(' ', '_');
        this.version = pluginVersion;
        this.main = mainClass;
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException(key + " is not defined in plugin.yml");
        }
        return value.toString();
    }

    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.forEach(o -> out.add(String.valueOf(o)));
        } else if (value != null) {
            out.add(value.toString());
        }
        return out;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getDescription() { return description; }
    public String getPrefix() { return prefix; }
    public List<String> getAuthors() { return authors; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public String getFullName() { return name + " v" + version; }
}
