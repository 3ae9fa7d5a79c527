// Stand-in for the Paper server, not the real one: loads the plug-in jars in plugins/, ticks 20 times
// a second and runs the console lines of JOBS.md, with one online player, Steve.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final File workDir;
    private final PrintStream out;
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Player steve;
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String node) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            out.println("console: " + message);
        }
    };
    /** The tick before which no further console line is read, set by wait. */
    private long resumeAt;

    public Server(File workDir, PrintStream out) {
        this.workDir = workDir;
        this.out = out;
        worlds.put("world", new World("world", World.Environment.NORMAL));
        worlds.put("world_nether", new World("world_nether", World.Environment.NETHER));
        worlds.put("world_the_end", new World("world_the_end", World.Environment.THE_END));
        UUID uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        steve = new Player(uuid, new Location(getWorld("world"), 0.5, 64, 0.5, 0, 0), out);
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Reads plugin.yml through the loader, then creates the main class, gives it its folder and enables it. */
    public void load(ClassLoader loader) throws Exception {
        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        String name = description.getString("name", null);
        // Only each command's name is registered, looked up lowercased; plugin.yml aliases and
        // permission entries are ignored, while Bukkit registers aliases and checks a command's
        // permission before running it.
        for (String command : description.getConfigurationSection("commands").getKeys(false)) {
            commands.put(command, new PluginCommand(command));
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main", null))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, new File(workDir, "plugins/" + name), logger(name));
        // Bukkit calls onLoad before onEnable; this stub calls only onEnable.
        plugin.onEnable();
        plugins.add(plugin);
        out.println("Enabled " + name + " " + description.getString("version", ""));
    }

    /** Runs the console's lines until stop or the end of input, ticking 20 times a second. */
    public void run(BufferedReader in) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                out.println("console closed: " + e.getMessage());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (long next = System.nanoTime(); ; next += 50_000_000) {
            long tick = scheduler.tick();
            String line;
            while (tick >= resumeAt && (line = lines.poll()) != null) {
                if (line.trim().equals("stop")) {
                    scheduler.finishAsync();
                    plugins.forEach(JavaPlugin::onDisable);
                    out.println("Stopped");
                    return;
                }
                try {
                    handle(line.trim(), tick);
                } catch (RuntimeException e) {
                    out.println("error: " + e);
                }
            }
            Thread.sleep(Math.max(0, (next + 50_000_000 - System.nanoTime()) / 1_000_000));
        }
    }

    private void handle(String line, long tick) {
        String[] words = line.split(" +");
        switch (words[0]) {
            // Harness only: wait 1.5 sets resumeAt 30 ticks ahead, and run reads no further line
            // until then while the scheduler keeps ticking.
            case "wait" -> resumeAt = tick + Math.round(Double.parseDouble(words[1]) * 20);
            case "console" -> dispatch(console, line.substring("console".length()));
            case "tab" -> {
                String[] typed = line.substring(line.indexOf('/') + 1).split(" ", -1);
                String[] args = typed.length > 1 ? Arrays.copyOfRange(typed, 1, typed.length) : new String[] {""};
                out.println("tab: " + String.join(", ", command(typed[0]).tabComplete(steve, typed[0], args)));
            }
            case "perm" -> steve.setPermission(words[1], words.length < 3 || Boolean.parseBoolean(words[2]));
            case "unperm" -> steve.setPermission(words[1], null);
            case "move" -> {
                Location from = steve.getLocation();
                World world = words.length > 4 ? getWorld(words[4]) : from.getWorld();
                Location to = new Location(world, Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]), from.getYaw(), from.getPitch());
                // The new location is set even if a listener cancelled the move, unlike Bukkit,
                // where a cancelled PlayerMoveEvent keeps the player where they were.
                pluginManager.callEvent(new PlayerMoveEvent(steve, from, to));
                steve.setLocation(to);
            }
            case "block" -> (words.length > 5 ? getWorld(words[5]) : steve.getLocation().getWorld()).setType(
                    Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]), Material.valueOf(words[4]));
            case "hand" -> steve.getInventory().setItemInMainHand(new ItemStack(Material.valueOf(words[1])));
            case "click" -> {
                ClickType click = words[2].equals("right") ? ClickType.RIGHT
                        : words[2].equals("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT;
                Inventory clicked = words.length > 3 && words[3].equals("bottom") ? steve.getInventory() : menu();
                InventoryClickEvent event = new InventoryClickEvent(steve, menu(), clicked, Integer.parseInt(words[1]), click);
                pluginManager.callEvent(event);
                if (event.isCancelled()) out.println("cancelled click");
            }
            case "drag" -> {
                InventoryDragEvent event = new InventoryDragEvent(menu());
                pluginManager.callEvent(event);
                if (event.isCancelled()) out.println("cancelled drag");
            }
            case "damage" -> pluginManager.callEvent(new EntityDamageEvent(steve));
            case "quit" -> {
                steve.closeInventory();
                pluginManager.callEvent(new PlayerQuitEvent(steve));
                steve.setOnline(false);
            }
            case "join" -> steve.setOnline(true);
            default -> {
                if (!line.startsWith("/")) throw new IllegalArgumentException("unknown console line: " + line);
                dispatch(steve, line.substring(1));
            }
        }
    }

    private void dispatch(CommandSender sender, String typed) {
        String[] words = typed.trim().split(" +");
        command(words[0]).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand command(String label) {
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        if (command == null) throw new IllegalArgumentException("unknown command: " + label);
        return command;
    }

    private Inventory menu() {
        Inventory menu = steve.getOpenInventory();
        if (menu == null) throw new IllegalStateException("no menu is open");
        return menu;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public Player getPlayer(UUID uuid) {
        return steve.isOnline() && steve.getUniqueId().equals(uuid) ? steve : null;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }
}
