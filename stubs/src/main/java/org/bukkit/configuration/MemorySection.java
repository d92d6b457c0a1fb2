// Stand-in for the Bukkit API: only the members qChat and adventure-platform-bukkit call.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** For a root configuration only. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.root = parent.getRoot();
        this.fullPath = createPath(parent, path);
    }

    private static String createPath(ConfigurationSection section, String key) {
        String base = section.getCurrentPath();
        return base == null || base.isEmpty() ? key : base + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        // Bukkit also adds the default section's keys when the root's copyDefaults option is on;
        // this stub has no options and lists only the values held here.
        collect(this, "", deep, keys);
        return keys;
    }

    private static void collect(MemorySection section, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            String key = prefix + e.getKey();
            keys.add(key);
            if (deep && e.getValue() instanceof MemorySection sub) {
                collect(sub, key + ".", true, keys);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    /** The value at path, else the default configuration's value at the same full path. */
    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        String key = path;
        int dot;
        // The separator is fixed to '.' here and in set and createSection, while Bukkit reads it
        // from the root's options, where it can be changed.
        while ((dot = key.indexOf('.')) >= 0) {
            Object child = section.map.get(key.substring(0, dot));
            if (!(child instanceof MemorySection sub)) {
                return def;
            }
            section = sub;
            key = key.substring(dot + 1);
        }
        Object value = section.map.get(key);
        return value == null ? def : value;
    }

    protected Object getDefault(String path) {
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    /** Sets a value, making the sections on the way; null removes it. */
    @Override
    public void set(String path, Object value) {
        // Bukkit throws IllegalArgumentException for an empty path; this stub stores the value
        // under the empty key.
        MemorySection section = this;
        String key = path;
        int dot;
        while ((dot = key.indexOf('.')) >= 0) {
            String node = key.substring(0, dot);
            Object child = section.map.get(node);
            if (child instanceof MemorySection sub) {
                section = sub;
            } else if (value == null) {
                return;
            } else {
                MemorySection sub = new MemorySection(section, node);
                section.map.put(node, sub);
                section = sub;
            }
            key = key.substring(dot + 1);
        }
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        // Bukkit throws IllegalArgumentException for an empty path; this stub makes a section
        // under the empty key.
        int dot = path.lastIndexOf('.');
        ConfigurationSection owner = this;
        if (dot >= 0) {
            String parentPath = path.substring(0, dot);
            ConfigurationSection existing = getConfigurationSection(parentPath);
            owner = existing != null ? existing : createSection(parentPath);
        }
        String key = dot >= 0 ? path.substring(dot + 1) : path;
        MemorySection section = new MemorySection(owner, key);
        ((MemorySection) owner).map.put(key, section);
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> l ? l : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    /** A new list; strings and primitive values become strings, other entries are skipped. */
    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                // Bukkit keeps only strings and the eight primitive wrappers, so it skips other
                // Number types such as BigInteger, which this stub turns into strings.
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<?> list = getList(path);
        List<Map<?, ?>> result = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    result.add(m);
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) {
            return val instanceof ConfigurationSection section ? section : null;
        }
        return get(path, getDefault(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='"
                + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
