/*
 * Dispatches the plugin's home commands by command name. The reload command runs for any sender
 * with the admin permission, while every other command requires a player. The homes command opens
 * a GUI before any argument checks. The rest take exactly one home name, which is lowercased and
 * matched against a pattern, then act through the HomeManager shared by the plugin, which owns the
 * cache and the persistence. Tab completion offers the player's saved names for the commands that
 * need an existing home.
 */
package sk.sellerex.homes;

import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class HomeCommands implements CommandExecutor, TabCompleter {

    private final HomesPlugin plugin;
    /**
     * Allows 1 to 16 lowercase letters, digits, underscores or hyphens; input is lowercased before
     * matching, so "Base" passes as "base" while "my home" or a 17-character name is rejected.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[a-z0-9_-]{1,16}");

    public HomeCommands(HomesPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        // Lowercasing lets one switch serve every command registered to this executor.
        String command = cmd.getName().toLowerCase();

        // /homesreload runs on console or player
        if (command.equals("homesreload")) {
            if (!sender.hasPermission("homes.admin")) {
                // Console senders without the permission get no reply; only players receive the
                // configured message.
                if (sender instanceof Player p) plugin.sendMsg(p, "no-permission");
                return true;
            }
            plugin.reloadALL();
            if (sender instanceof Player p) {
                plugin.sendMsg(p, "reloaded");
            } else {
                // Fallback for console
                sender.sendMessage("Configuration reloaded successfully.");
            }
            return true;
        }

        // Everything below needs a UUID and a location, so non-player senders stop here with the
        // configured text or its built-in default.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfig().getString("messages.only-players", "Only players can use this command."));
            return true;
        }

        // Open the main menu
        if (command.equals("homes")) {
            plugin.getHomesGUI().openMainMenu(player);
            return true;
        }

        // Zero arguments or two or more arguments show the usage message, with the label the
        // sender typed substituted in.
        if (args.length != 1) {
            plugin.sendMsg(player, "command-usage", "{label}", label);
            return true;
        }

        String name = args[0].toLowerCase();
        if (!NAME_PATTERN.matcher(name).matches()) {
            plugin.sendMsg(player, "invalid-name");
            return true;
        }

        HomeManager hm = plugin.getHomeManager();

        switch (command) {
            case "shome" -> {
                // Re-saving an existing name does not add a home, so the limit applies only to new
                // names: with a limit of 3 and three homes saved, overwriting "base" succeeds but
                // a fourth name is refused.
                boolean updatingExisting = hm.hasHome(player.getUniqueId(), name);
                int maxHomes = hm.getMaxHomes(player);
                if (!updatingExisting && hm.getHomeCount(player.getUniqueId()) >= maxHomes) {
                    plugin.sendMsg(player, "limit-reached", "{limit}", String.valueOf(maxHomes));
                    return true;
                }

                Location loc = player.getLocation();
                Material icon = hm.pickIconFromLocation(loc); // ikona sa berie z bloku pod nohami alebo zo svetu
                hm.setHome(player.getUniqueId(), name, loc, icon);

                plugin.sendMsg(player, "home-saved",
                        "{name}", name,
                        "{x}", String.valueOf(loc.getBlockX()),
                        "{y}", String.valueOf(loc.getBlockY()),
                        "{z}", String.valueOf(loc.getBlockZ()));
                player.playSound(loc, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
            }

            case "ghome" -> {
                // No existence check happens here; the teleport manager receives the name together
                // with whatever the lookup returned, which is null when no such home exists.
                Location loc = hm.getLocation(player.getUniqueId(), name);
                plugin.getTeleportManager().teleport(player, name, loc);
            }

            case "dhome" -> {
                if (!hm.hasHome(player.getUniqueId(), name)) {
                    plugin.sendMsg(player, "home-not-found", "{name}", name);
                    return true;
                }
                hm.deleteHome(player.getUniqueId(), name);
                plugin.sendMsg(player, "home-deleted", "{name}", name);
            }

            case "sethomeicon" -> {
                if (!hm.hasHome(player.getUniqueId(), name)) {
                    plugin.sendMsg(player, "home-not-found", "{name}", name);
                    return true;
                }
                ItemStack hand = player.getInventory().getItemInMainHand();
                // Air and materials that have no item form cannot serve as a menu icon, so the
                // player is asked to hold a real item instead.
                if (hand.getType().isAir() || !hand.getType().isItem()) {
                    plugin.sendMsg(player, "hold-item");
                    return true;
                }
                hm.setIcon(player.getUniqueId(), name, hand.getType());
                plugin.sendMsg(player, "icon-updated", "{name}", name, "{icon}", hand.getType().name());
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.4f);
            }

            // Unmatched command names do nothing and still return true, like every other path, so
            // Bukkit never prints the command's usage text.
            default -> {
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd,
                                      @NotNull String alias, @NotNull String[] args) {
        // Only the first argument is completed, and only for players, because home names are
        // stored per player UUID.
        if (sender instanceof Player player && args.length == 1) {
            String c = cmd.getName().toLowerCase();
            if (c.equals("ghome") || c.equals("dhome") || c.equals("sethomeicon")) {
                // The typed prefix is lowercased to match the stored keys, and the alphabetical
                // order from getHomeNames is kept.
                return plugin.getHomeManager().getHomeNames(player.getUniqueId()).stream()
                        .filter(s -> s.startsWith(args[0].toLowerCase()))
                        .toList();
            }
        }
        return List.of();
    }
}
