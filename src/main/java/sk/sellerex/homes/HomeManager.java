/*
 * Keeps every player's homes in memory, keyed by UUID and then by lowercased name, and mirrors
 * each change to one of three backends chosen in configuration: a YAML file, SQLite or MySQL.
 * reloadStorage closes any open connection, empties the cache and reloads it from the chosen
 * backend, falling back to YAML when a database cannot be reached. Reads are served only from the
 * cache. setHome, setIcon and deleteHome update the cache on the calling thread and then schedule
 * an asynchronous write. The manager's monitor guards the shared connection and the YAML document
 * between the server thread and those background tasks.
 */
package sk.sellerex.homes;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class HomeManager {

    private final HomesPlugin plugin;

    public enum StorageType {
        YAML, SQLITE, MYSQL
    }

    /**
     * Both levels are concurrent maps because scheduled save tasks iterate them while the server
     * thread changes them.
     */
    private final Map<UUID, Map<String, HomeEntry>> cache = new ConcurrentHashMap<>();

    /**
     * Can change at runtime from the configured value to YAML when database setup fails, and every
     * later write follows the new value.
     */
    private StorageType storageType = StorageType.YAML;
    private File yamlFile;
    private FileConfiguration yamlData;
    private Connection sqlConnection;
    /**
     * Read only for MySQL; SQLite always uses the table named homes.
     */
    private String mysqlTable = "homes";
    /**
     * The newest queued SQL write for each player and home. Asynchronous tasks can run in any
     * order, so a task that is no longer the newest for its home skips its write.
     */
    private final Map<String, Object> newestWrites = new ConcurrentHashMap<>();

    public HomeManager(HomesPlugin plugin) {
        this.plugin = plugin;
        // Loading here fills the cache before any command can query it.
        reloadStorage();
    }

    // Storage setup

    public synchronized void reloadStorage() {
        // The cache is rebuilt solely from the backend selected below, so nothing from the
        // previous backend carries over into the new one.
        closeConnection();
        cache.clear();

        // Normalizing with the root locale lets values like "sqlite" match the enum constant;
        // anything unrecognized, such as "postgres", logs a warning and selects YAML.
        String rawType = plugin.getConfig().getString("storage.type", "YAML").toUpperCase(Locale.ROOT);
        try {
            storageType = StorageType.valueOf(rawType);
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("Unknown storage.type '" + rawType + "', falling back to YAML.");
            storageType = StorageType.YAML;
        }

        // A failure to create the folder is only logged, and setup continues regardless.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().severe("Could not create plugin data folder.");
        }

        switch (storageType) {
            case YAML -> setupYaml();
            case SQLITE -> setupSqlite();
            case MYSQL -> setupMysql();
        }
    }

    private void setupYaml() {
        yamlFile = new File(plugin.getDataFolder(), "homes.yml");
        yamlData = YamlConfiguration.loadConfiguration(yamlFile);

        // Top-level keys are player UUIDs; a key that does not parse throws
        // IllegalArgumentException and its whole section is skipped.
        for (String uuidStr : yamlData.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                ConfigurationSection playerSec = yamlData.getConfigurationSection(uuidStr);
                if (playerSec == null) continue;

                Map<String, HomeEntry> playerHomes = new ConcurrentHashMap<>();
                for (String homeName : playerSec.getKeys(false)) {
                    Location loc = playerSec.getLocation(homeName + ".loc");
                    // Homes without a stored location never enter the cache, and because saving
                    // rewrites the file from the cache, they are dropped on the next save.
                    if (loc == null) continue;

                    // Lowercasing the key matches the lowercased lookups in hasHome and getEntry,
                    // so names stored in any case are still found.
                    Material icon = parseIcon(playerSec.getString(homeName + ".icon", "GRASS_BLOCK"));
                    playerHomes.put(homeName.toLowerCase(Locale.ROOT), new HomeEntry(homeName.toLowerCase(Locale.ROOT), loc, icon));
                }
                cache.put(uuid, playerHomes);
            } catch (IllegalArgumentException ignored) {
                // Not a valid UUID key, skip
            }
        }
    }

    private void setupSqlite() {
        String fileName = plugin.getConfig().getString("storage.sqlite.file", "homes.db");
        File dbFile = new File(plugin.getDataFolder(), fileName);
        // The file name comes from configuration, defaulting to homes.db, and always resolves
        // inside the plugin data folder.
        String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();

        try {
            sqlConnection = DriverManager.getConnection(url);
            // The table name is fixed here and must match the name the write methods pick for
            // SQLite.
            createTableIfNotExists("homes");
            loadAllFromSql("homes");
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to connect to SQLite, falling back to YAML: " + e.getMessage());
            storageType = StorageType.YAML;
            setupYaml();
        }
    }

    private void setupMysql() {
        String host = plugin.getConfig().getString("storage.mysql.host", "localhost");
        int port = plugin.getConfig().getInt("storage.mysql.port", 3306);
        String database = plugin.getConfig().getString("storage.mysql.database", "minecraft");
        String username = plugin.getConfig().getString("storage.mysql.username", "root");
        String password = plugin.getConfig().getString("storage.mysql.password", "");
        boolean useSsl = plugin.getConfig().getBoolean("storage.mysql.use-ssl", false);
        mysqlTable = plugin.getConfig().getString("storage.mysql.table", "homes");

        // The port defaults to 3306, and SSL stays off unless use-ssl is set.
        String url = "jdbc:mysql://" + host + ":" + port + "/" + database
                + "?useSSL=" + useSsl + "&allowPublicKeyRetrieval=true";

        try {
            // Load the MySQL driver class
            Class.forName("com.mysql.cj.jdbc.Driver");
            sqlConnection = DriverManager.getConnection(url, username, password);
            createTableIfNotExists(mysqlTable);
            loadAllFromSql(mysqlTable);
        } catch (ClassNotFoundException | SQLException e) {
            plugin.getLogger().severe("Failed to connect to MySQL, falling back to YAML: " + e.getMessage());
            storageType = StorageType.YAML;
            setupYaml();
        }
    }

    /**
     * The composite primary key on uuid and home_name is what lets the upsert statements replace
     * an existing row instead of adding a second one.
     */
    private void createTableIfNotExists(String table) throws SQLException {
        String sql = "CREATE TABLE IF NOT EXISTS " + table + " ("
                + "uuid VARCHAR(36) NOT NULL,"
                + "home_name VARCHAR(32) NOT NULL,"
                + "world VARCHAR(64) NOT NULL,"
                + "x DOUBLE NOT NULL,"
                + "y DOUBLE NOT NULL,"
                + "z DOUBLE NOT NULL,"
                + "yaw FLOAT NOT NULL,"
                + "pitch FLOAT NOT NULL,"
                + "icon VARCHAR(64) NOT NULL,"
                + "PRIMARY KEY (uuid, home_name)"
                + ")";
        try (Statement st = sqlConnection.createStatement()) {
            st.execute(sql);
        }
    }

    private void loadAllFromSql(String table) throws SQLException {
        String sql = "SELECT uuid, home_name, world, x, y, z, yaw, pitch, icon FROM " + table;
        try (PreparedStatement ps = sqlConnection.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                try {
                    UUID uuid = UUID.fromString(rs.getString("uuid"));
                    String homeName = rs.getString("home_name").toLowerCase(Locale.ROOT);

                    // Bukkit.getWorld returns null for a world that is not loaded, and such homes
                    // are still cached with a null world; the upsert path skips them when they are
                    // written.
                    World world = Bukkit.getWorld(rs.getString("world"));
                    Location loc = new Location(world,
                            rs.getDouble("x"),
                            rs.getDouble("y"),
                            rs.getDouble("z"),
                            rs.getFloat("yaw"),
                            rs.getFloat("pitch"));

                    Material icon = parseIcon(rs.getString("icon"));

                    // Each player's inner map is created on their first row, so rows can arrive in
                    // any order.
                    cache.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>())
                            .put(homeName, new HomeEntry(homeName, loc, icon));
                } catch (IllegalArgumentException ignored) {
                    // Skip rows with invalid UUIDs
                }
            }
        }
    }

    // Saving

    public void saveAllSync() {
        // Runs on the calling thread, so in YAML mode it blocks until the whole file has been
        // written.
        if (storageType == StorageType.YAML) saveYamlSync();
        // SQL storage writes each change asynchronously, nothing to flush here
    }

    /**
     * Synchronized so that saves from asynchronous tasks and direct saves never interleave on the
     * shared YAML document.
     */
    private synchronized void saveYamlSync() {
        if (yamlData == null || yamlFile == null) return;

        // Clearing every top-level section first means players and homes missing from the cache
        // also vanish from the file, for example after deleteHome.
        for (String key : yamlData.getKeys(false)) {
            yamlData.set(key, null);
        }

        for (Map.Entry<UUID, Map<String, HomeEntry>> playerEntry : cache.entrySet()) {
            String uuidStr = playerEntry.getKey().toString();
            for (HomeEntry entry : playerEntry.getValue().values()) {
                // Writes the uuid.name.loc and uuid.name.icon layout that setupYaml reads back.
                String path = uuidStr + "." + entry.getName();
                yamlData.set(path + ".loc", entry.getLocation());
                yamlData.set(path + ".icon", entry.getIcon().name());
            }
        }

        try {
            yamlData.save(yamlFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save homes.yml: " + e.getMessage());
        }
    }

    private void upsertHomeAsync(UUID uuid, HomeEntry entry) {
        // Any change to a single home rewrites the entire file, so the cost grows with the total
        // number of stored homes.
        if (storageType == StorageType.YAML) {
            // YAML rewrites the whole file asynchronously
            Bukkit.getScheduler().runTaskAsynchronously(plugin, this::saveYamlSync);
            return;
        }

        // The world column is NOT NULL, so entries with no location or no loaded world are never
        // written to the database.
        if (entry.getLocation() == null || entry.getLocation().getWorld() == null) return;

        // The table and location are captured on the calling thread, before the task runs.
        String table = (storageType == StorageType.MYSQL) ? mysqlTable : "homes";
        Location loc = entry.getLocation();
        String writeKey = uuid + "/" + entry.getName();
        Object write = new Object();
        newestWrites.put(writeKey, write);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The two dialects differ only in their conflict clause, MySQL's ON DUPLICATE KEY
            // UPDATE against SQLite's ON CONFLICT on (uuid, home_name); both overwrite every
            // non-key column.
            String sql = (storageType == StorageType.MYSQL)
                    ? "INSERT INTO " + table + " (uuid, home_name, world, x, y, z, yaw, pitch, icon) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE world = VALUES(world), x = VALUES(x), y = VALUES(y), z = VALUES(z), "
                    + "yaw = VALUES(yaw), pitch = VALUES(pitch), icon = VALUES(icon)"
                    : "INSERT INTO " + table + " (uuid, home_name, world, x, y, z, yaw, pitch, icon) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) "
                    + "ON CONFLICT(uuid, home_name) DO UPDATE SET "
                    + "world = excluded.world, x = excluded.x, y = excluded.y, z = excluded.z, "
                    + "yaw = excluded.yaw, pitch = excluded.pitch, icon = excluded.icon";

            // Locking the manager serializes this write with reloadStorage and closeConnection;
            // the null check skips the work when the connection was closed after the task was
            // queued, and a newer write to the same home makes this one skip too.
            synchronized (HomeManager.this) {
                if (sqlConnection == null || !newestWrites.remove(writeKey, write)) return;
                try (PreparedStatement ps = sqlConnection.prepareStatement(sql)) {
                    ps.setString(1, uuid.toString());
                    ps.setString(2, entry.getName());
                    // Parameters follow the column order: uuid, name, world, x, y, z, yaw, pitch,
                    // icon.
                    ps.setString(3, loc.getWorld().getName());
                    ps.setDouble(4, loc.getX());
                    ps.setDouble(5, loc.getY());
                    ps.setDouble(6, loc.getZ());
                    ps.setFloat(7, loc.getYaw());
                    ps.setFloat(8, loc.getPitch());
                    ps.setString(9, entry.getIcon().name());
                    ps.executeUpdate();
                } catch (SQLException e) {
                    plugin.getLogger().severe("Failed to save home '" + entry.getName() + "' to database: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The name arrives already lowercased from deleteHome, matching the keys that upserts store.
     */
    private void deleteHomeAsync(UUID uuid, String homeName) {
        if (storageType == StorageType.YAML) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, this::saveYamlSync);
            return;
        }

        String table = (storageType == StorageType.MYSQL) ? mysqlTable : "homes";
        String writeKey = uuid + "/" + homeName;
        Object write = new Object();
        newestWrites.put(writeKey, write);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String sql = "DELETE FROM " + table + " WHERE uuid = ? AND home_name = ?";
            synchronized (HomeManager.this) {
                if (sqlConnection == null || !newestWrites.remove(writeKey, write)) return;
                try (PreparedStatement ps = sqlConnection.prepareStatement(sql)) {
                    ps.setString(1, uuid.toString());
                    ps.setString(2, homeName);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    plugin.getLogger().severe("Failed to delete home '" + homeName + "' from database: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Nulling the field after closing lets queued tasks see the closed state and return early;
     * errors from close are ignored.
     */
    public synchronized void closeConnection() {
        if (sqlConnection != null) {
            try {
                sqlConnection.close();
            } catch (SQLException ignored) {}
            sqlConnection = null;
        }
    }

    // Methods

    public int getMaxHomes(Player player) {
        // Integer.MAX_VALUE means the count comparison in the save command can never refuse a new
        // home.
        if (player.hasPermission("homes.limit.unlimited")) return Integer.MAX_VALUE;

        int max = plugin.getConfig().getInt("settings.default-limit", 3);

        // The largest numeric homes.limit.N node wins over the default. With a default of 3 and
        // the nodes homes.limit.5 and homes.limit.10, the result is 10. A lower node such as
        // homes.limit.1 never reduces the limit, and non-numeric suffixes are ignored.
        for (PermissionAttachmentInfo perm : player.getEffectivePermissions()) {
            if (!perm.getValue()) continue; // Skip negated permissions
            String node = perm.getPermission().toLowerCase(Locale.ROOT);
            if (node.startsWith("homes.limit.")) {
                try {
                    int val = Integer.parseInt(node.substring("homes.limit.".length()));
                    if (val > max) max = val;
                } catch (NumberFormatException ignored) {}
            }
        }
        return max;
    }

    public int getHomeCount(UUID uuid) {
        Map<String, HomeEntry> map = cache.get(uuid);
        // A player with no map yet counts as having zero homes.
        return map == null ? 0 : map.size();
    }

    public boolean hasHome(UUID uuid, String name) {
        Map<String, HomeEntry> map = cache.get(uuid);
        return map != null && map.containsKey(name.toLowerCase(Locale.ROOT));
    }

    public void setHome(UUID uuid, String name, Location loc, Material defaultIcon) {
        String key = name.toLowerCase(Locale.ROOT);
        Map<String, HomeEntry> playerHomes = cache.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());

        // Keep the existing icon when updating a home
        HomeEntry existing = playerHomes.get(key);
        // Re-saving an existing name keeps the icon chosen earlier; only new homes use the icon
        // passed by the caller.
        Material iconToUse = (existing != null && existing.getIcon() != null) ? existing.getIcon() : defaultIcon;

        // A new entry replaces the old one, so the scheduled write captures the location passed in
        // here.
        HomeEntry entry = new HomeEntry(key, loc, iconToUse);
        playerHomes.put(key, entry);
        upsertHomeAsync(uuid, entry);
    }

    public void setIcon(UUID uuid, String name, Material icon) {
        String key = name.toLowerCase(Locale.ROOT);
        Map<String, HomeEntry> playerHomes = cache.get(uuid);
        // Unknown players and unknown names return silently without scheduling a write.
        if (playerHomes == null) return;

        HomeEntry entry = playerHomes.get(key);
        if (entry == null) return;

        // The cached entry is changed in place, so readers see the new icon at once, before the
        // background write finishes.
        entry.setIcon(icon);
        upsertHomeAsync(uuid, entry);
    }

    public void deleteHome(UUID uuid, String name) {
        String key = name.toLowerCase(Locale.ROOT);
        Map<String, HomeEntry> playerHomes = cache.get(uuid);
        // The inner map is kept even once it is empty, and getHomeCount then reports 0 for that
        // player.
        if (playerHomes != null) playerHomes.remove(key);

        // The backend delete is scheduled even when nothing was cached under that name.
        deleteHomeAsync(uuid, key);
    }

    public Location getLocation(UUID uuid, String name) {
        HomeEntry entry = getEntry(uuid, name);
        return entry == null ? null : entry.getLocation();
    }

    public Material getIcon(UUID uuid, String name) {
        HomeEntry entry = getEntry(uuid, name);
        // GRASS_BLOCK is returned both for missing homes and for homes without an icon.
        return entry == null || entry.getIcon() == null ? Material.GRASS_BLOCK : entry.getIcon();
    }

    private HomeEntry getEntry(UUID uuid, String name) {
        Map<String, HomeEntry> playerHomes = cache.get(uuid);
        return playerHomes == null ? null : playerHomes.get(name.toLowerCase(Locale.ROOT));
    }

    public List<String> getHomeNames(UUID uuid) {
        Map<String, HomeEntry> playerHomes = cache.get(uuid);
        if (playerHomes == null || playerHomes.isEmpty()) return List.of();

        // Returns a sorted copy, so callers get alphabetical order and cannot alter the cache
        // through the list.
        List<String> list = new ArrayList<>(playerHomes.keySet());
        Collections.sort(list);
        return list;
    }

    public Material pickIconFromLocation(Location loc) {
        // Sampling 0.1 below the feet finds the block the player is standing on; cloning first is
        // needed because subtract changes the Location itself. Standing on air or on a block
        // without an item form falls through to the environment-based default.
        Material below = loc.clone().subtract(0, 0.1, 0).getBlock().getType();
        if (below.isItem() && !below.isAir()) return below;
        if (loc.getWorld() == null) return Material.GRASS_BLOCK;

        return switch (loc.getWorld().getEnvironment()) {
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            default -> Material.GRASS_BLOCK;
        };
    }

    /** Parses a material name, falling back to GRASS_BLOCK for unknown or non-item materials. */
    private Material parseIcon(String matName) {
        // matchMaterial is case-insensitive, so a stored "stone" resolves the same as "STONE".
        Material mat = Material.matchMaterial(matName == null ? "GRASS_BLOCK" : matName);
        return (mat != null && mat.isItem()) ? mat : Material.GRASS_BLOCK;
    }
}
