// Stand-in for the Paper API, not the real server: nested keys read and written by dotted paths,
// falling back to a defaults section; a Location is kept as its world name, coordinates and facing.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class ConfigurationSection {

    protected final Map<String, Object> map;
    private ConfigurationSection defaults;

    public ConfigurationSection(Map<String, Object> map) {
        this.map = map;
    }

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    /** A copy, so that keys can be set while it is walked. */
    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored and only this level's keys are returned, while Paper with deep
        // true also lists every nested key as a dotted path.
        return new LinkedHashSet<>(map.keySet());
    }

    public Object get(String path) {
        Object value = map;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> section ? section.get(key) : null;
        }
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = map;
        for (int i = 0; i < keys.length - 1; i++) {
            section = (Map<String, Object>) section.computeIfAbsent(keys[i], k -> new LinkedHashMap<>());
        }
        String last = keys[keys.length - 1];
        if (value == null) {
            section.remove(last);
        } else if (value instanceof Location loc) {
            Map<String, Object> saved = new LinkedHashMap<>();
            saved.put("world", loc.getWorld() == null ? null : loc.getWorld().getName());
            saved.put("x", loc.getX());
            saved.put("y", loc.getY());
            saved.put("z", loc.getZ());
            saved.put("yaw", (double) loc.getYaw());
            saved.put("pitch", (double) loc.getPitch());
            section.put(last, saved);
        } else {
            section.put(last, value);
        }
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> section ? new ConfigurationSection((Map<String, Object>) section) : null;
    }

    public Location getLocation(String path) {
        if (!(get(path) instanceof Map<?, ?> saved)) return null;
        return new Location(Bukkit.getWorld((String) saved.get("world")),
                number(saved, "x"), number(saved, "y"), number(saved, "z"),
                (float) number(saved, "yaw"), (float) number(saved, "pitch"));
    }

    private static double number(Map<?, ?> saved, String key) {
        return ((Number) saved.get(key)).doubleValue();
    }
}
