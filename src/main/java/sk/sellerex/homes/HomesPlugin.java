/*
 * The plugin's main class. onEnable writes the default config, opens storage through the
 * HomeManager, sets one HomeCommands as executor and tab completer of every command and registers
 * the teleport and menu listeners; onDisable saves YAML homes and closes the database connection.
 * Texts come from config.yml in MiniMessage form, with each {placeholder} replaced before parsing.
 */
package sk.sellerex.homes;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class HomesPlugin extends JavaPlugin {

    private static final List<String> COMMANDS = List.of("homes", "shome", "ghome", "dhome", "sethomeicon", "homesreload");

    private HomeManager homeManager;
    private TeleportManager teleportManager;
    private HomesGUI homesGUI;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        homeManager = new HomeManager(this);
        teleportManager = new TeleportManager(this);
        homesGUI = new HomesGUI(this);

        HomeCommands commands = new HomeCommands(this);
        for (String name : COMMANDS) {
            PluginCommand command = getCommand(name);
            command.setExecutor(commands);
            command.setTabCompleter(commands);
        }
        getServer().getPluginManager().registerEvents(teleportManager, this);
        getServer().getPluginManager().registerEvents(homesGUI, this);
    }

    @Override
    public void onDisable() {
        if (homeManager == null) return;
        homeManager.saveAllSync();
        homeManager.closeConnection();
    }

    public HomeManager getHomeManager() {
        return homeManager;
    }

    public TeleportManager getTeleportManager() {
        return teleportManager;
    }

    public HomesGUI getHomesGUI() {
        return homesGUI;
    }

    /** Reloads config.yml, then storage from the backend it now names. */
    public void reloadALL() {
        reloadConfig();
        homeManager.reloadStorage();
    }

    /** Sends the text at messages.key, with placeholder/value pairs replaced. */
    public void sendMsg(Player player, String key, String... placeholders) {
        player.sendMessage(text("messages." + key, placeholders));
    }

    public Component parseMsg(String miniMessage) {
        return MiniMessage.miniMessage().deserialize(miniMessage);
    }

    /** The text at gui.path, with placeholder/value pairs replaced. */
    public Component getGuiComponent(String path, String... placeholders) {
        return text("gui." + path, placeholders);
    }

    private Component text(String path, String... placeholders) {
        String raw = getConfig().getString(path, path);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            raw = raw.replace(placeholders[i], placeholders[i + 1]);
        }
        return parseMsg(raw);
    }
}
