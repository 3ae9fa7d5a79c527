// Stand-in for the Paper API, not the real server: the online player, who is shown everything as
// one plain-text line on the server's output.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class Player implements HumanEntity, CommandSender {

    private final UUID uuid;
    private final PrintStream out;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private Location location;
    private Inventory openInventory;
    private boolean online = true;

    public Player(UUID uuid, Location location, PrintStream out) {
        this.uuid = uuid;
        this.location = location;
        this.out = out;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Location getLocation() {
        return location.clone();
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String node) {
        // A node that was never set reads false here even for an operator, whereas Paper falls
        // back to the permission's registered default.
        return permissions.getOrDefault(node, false);
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return permissions.entrySet().stream()
                .map(e -> new PermissionAttachmentInfo(e.getKey(), e.getValue()))
                .collect(Collectors.toSet());
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void sendMessage(String message) {
        out.println("chat: " + message);
    }

    public void sendMessage(Component message) {
        out.println("chat: " + plain(message));
    }

    public void sendActionBar(Component message) {
        out.println("action bar: " + plain(message));
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        // The location, volume and pitch are ignored and only the sound is printed; Paper plays it
        // at that place with that volume and pitch.
        out.println("sound: " + sound);
    }

    public boolean teleport(Location target) {
        location = target.clone();
        out.println("teleport: " + target.getWorld().getName() + " " + target.getX() + " " + target.getY() + " " + target.getZ());
        // This always succeeds and fires no teleport event, while Paper fires one that listeners
        // can cancel, and then returns false.
        return true;
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        out.println("menu: " + plain(inventory.title()) + " (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            String lore = meta.lore() == null ? "" : meta.lore().stream().map(l -> " | " + plain(l)).collect(Collectors.joining());
            out.println("  slot " + slot + ": " + item.getType() + " " + plain(meta.displayName()) + lore);
        }
    }

    public void closeInventory() {
        if (openInventory == null) return;
        openInventory = null;
        out.println("menu closed");
    }

    /** Host side: the menu on screen, null when none is. */
    public Inventory getOpenInventory() {
        return openInventory;
    }

    /** Host side: the console's perm (true or false) and unperm (null) lines. */
    public void setPermission(String node, Boolean value) {
        if (value == null) permissions.remove(node);
        else permissions.put(node, value);
    }

    /** Host side: a walk, which shows nothing. */
    public void setLocation(Location location) {
        this.location = location;
    }

    /** Host side: quit and join. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    private static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }
}
