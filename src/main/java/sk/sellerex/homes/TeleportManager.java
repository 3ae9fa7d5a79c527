/*
 * Runs home teleports through a per-player cooldown and an optional warmup countdown. teleport
 * checks the target, the bypass permission and the cooldown, then either moves the player at once
 * or starts a repeating task kept in warmups. executeTeleport moves the player and stamps the time
 * in cooldowns. The move, damage and quit handlers end a pending warmup through cancelWarmup,
 * which removes the task from the map and stops it. Both maps are keyed by player UUID.
 */
package sk.sellerex.homes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Handles cooldown + warmup teleportation. A warmup requires the player to
 * stand still for a few seconds; moving (or taking damage) cancels it.
 */
public class TeleportManager implements Listener {

    private final HomesPlugin plugin;
    /**
     * Time of each player's last completed teleport, in milliseconds from
     * System.currentTimeMillis.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    /**
     * Pending warmup task per player; at most one, because teleport cancels any earlier one before
     * storing a new task.
     */
    private final Map<UUID, BukkitTask> warmups = new HashMap<>();

    public TeleportManager(HomesPlugin plugin) {
        this.plugin = plugin;
    }

    /** Starts a teleport, honoring cooldown and warmup rules. */
    public void teleport(Player player, String homeName, Location target) {
        UUID uuid = player.getUniqueId();
        if (target == null || target.getWorld() == null) {
            plugin.sendMsg(player, "home-not-found", "{name}", homeName);
            return;
        }

        // Bypass everything for admins with the bypass permission.
        if (player.hasPermission("homes.bypass.cooldown")) {
            executeTeleport(player, homeName, target);
            return;
        }

        int cooldownSec = plugin.getConfig().getInt("settings.cooldown-seconds", 10);
        // A cooldown of zero or less turns the check off; with 10 seconds and 7200 ms elapsed,
        // 2800 ms remain and the message shows ceil(2.8) = 3.
        if (cooldownSec > 0 && cooldowns.containsKey(uuid)) {
            long elapsed = System.currentTimeMillis() - cooldowns.get(uuid);
            long remaining = (cooldownSec * 1000L) - elapsed;
            if (remaining > 0) {
                long secs = (long) Math.ceil(remaining / 1000.0);
                plugin.sendMsg(player, "cooldown-active", "{time}", String.valueOf(secs));
                return;
            }
        }

        // A new request silently replaces any warmup already running for this player.
        cancelWarmup(uuid, false);

        int warmupSec = plugin.getConfig().getInt("settings.warmup-seconds", 3);
        // A warmup of zero or less teleports immediately.
        if (warmupSec <= 0) {
            executeTeleport(player, homeName, target);
            return;
        }

        plugin.sendMsg(player, "warmup-start", "{name}", homeName, "{time}", String.valueOf(warmupSec));

        BukkitTask task = new BukkitRunnable() {
            // Counts down once per run, so with 3 the runs show 3, 2 and 1 and the fourth run,
            // about three seconds in, teleports.
            int remaining = warmupSec;

            @Override
            public void run() {
                // Stops the task if the player left, and clears the map entry.
                if (!player.isOnline()) {
                    warmups.remove(uuid);
                    cancel();
                    return;
                }
                if (remaining <= 0) {
                    // The entry is removed before teleporting so the map never points at a
                    // finished task.
                    warmups.remove(uuid);
                    executeTeleport(player, homeName, target);
                    cancel();
                    return;
                }
                // The placeholder is replaced in the raw string before parsing, and the built-in
                // text is used when the config has none.
                String actionBar = plugin.getConfig().getString(
                                "messages.warmup-actionbar", "<yellow>Teleporting in {time}s...")
                        .replace("{time}", String.valueOf(remaining));
                player.sendActionBar(plugin.parseMsg(actionBar));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.7f, 1.2f);
                remaining--;
            }
        }.runTaskTimer(plugin, 0L, 20L);

        warmups.put(uuid, task);
    }

    /** Performs the actual teleport and starts the cooldown timer. */
    private void executeTeleport(Player player, String homeName, Location target) {
        player.teleport(target);
        // The cooldown runs from the moment of arrival, not from the request.
        cooldowns.put(player.getUniqueId(), System.currentTimeMillis());
        plugin.sendMsg(player, "teleported", "{name}", homeName);
        player.playSound(target, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f);
    }

    /** Cancels a player's active warmup, optionally notifying them. */
    private void cancelWarmup(UUID uuid, boolean notify) {
        // remove returns null when nothing is pending, so the player is notified only if a warmup
        // was actually stopped.
        BukkitTask task = warmups.remove(uuid);
        if (task != null) {
            task.cancel();
            if (notify) {
                // The player may already be offline, in which case nothing is sent.
                Player p = plugin.getServer().getPlayer(uuid);
                if (p != null) {
                    plugin.sendMsg(p, "warmup-cancelled");
                    p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                }
            }
        }
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        // Cancelling on movement is on unless the config turns it off.
        if (!plugin.getConfig().getBoolean("settings.cancel-on-move", true)) return;
        if (!warmups.containsKey(e.getPlayer().getUniqueId())) return;
        // Only cancel on an actual block movement, not head rotation.
        if (e.getFrom().getBlockX() != e.getTo().getBlockX()
                || e.getFrom().getBlockY() != e.getTo().getBlockY()
                || e.getFrom().getBlockZ() != e.getTo().getBlockZ()) {
            cancelWarmup(e.getPlayer().getUniqueId(), true);
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent e) {
        if (!plugin.getConfig().getBoolean("settings.cancel-on-damage", true)) return;
        // Only damage to a player who has a pending warmup cancels it.
        if (e.getEntity() instanceof Player player && warmups.containsKey(player.getUniqueId())) {
            cancelWarmup(player.getUniqueId(), true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Quitting ends the warmup without a message, since the player is leaving.
        cancelWarmup(e.getPlayer().getUniqueId(), false);
    }
}
