/*
 * Builds two chest menus for a player's homes and handles clicks on them. openMainMenu shows each
 * home that has a loaded world as an item and records which slot holds which name in a
 * HomesHolder. openIconPicker fills an IconPickerHolder with slot-to-material choices and a back
 * slot. onClick recognises both menus by holder type and cancels every click in them. It then
 * teleports, deletes, opens the picker or stores an icon, and reopens the main menu on the next
 * tick where the data just changed. onDrag blocks drags into either menu.
 */
package sk.sellerex.homes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI for managing homes. The main menu lists every home; clicks are routed by
 * inspecting the inventory's holder, which identifies the menu type.
 */
public class HomesGUI implements Listener {

    /** Holder for the main homes menu; maps slot clicks back to home names. */
    private static class HomesHolder implements InventoryHolder {
        /**
         * Assigned after creation because Bukkit.createInventory needs the holder first, so
         * getInventory returns null until the opening method sets it.
         */
        private Inventory inventory;
        /**
         * Only slots that received a home item are put here, so a lookup on an empty slot yields
         * null and the click is ignored.
         */
        private final Map<Integer, String> homes = new HashMap<>();

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /** Holder for the icon picker; maps slots to the icon each one represents. */
    private static class IconPickerHolder implements InventoryHolder {
        private Inventory inventory;
        private final String homeName;
        /**
         * Slot-to-material choices for the picker; slot 10 appears only when the player held an
         * item.
         */
        private final Map<Integer, Material> choices = new HashMap<>();
        /**
         * The value -1 matches no slot in the picker, so no back action fires until openIconPicker
         * sets the real slot.
         */
        private int backSlot = -1;

        private IconPickerHolder(String homeName) {
            this.homeName = homeName;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Eight presets match the eight preset slots in openIconPicker, and that loop stops at
     * whichever list is shorter.
     */
    private static final List<Material> PRESET_ICONS = List.of(
            Material.GRASS_BLOCK, Material.STONE, Material.SAND, Material.OAK_LOG,
            Material.RED_BED, Material.DIAMOND_BLOCK, Material.NETHERRACK, Material.END_STONE);

    private final HomesPlugin plugin;

    public HomesGUI(HomesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the GUI text with italic explicitly disabled. Item names and
     * lore are rendered italic by default, so every GUI text must opt out
     * of it.
     */
    private Component plain(String guiPath, String... placeholders) {
        return plugin.getGuiComponent(guiPath, placeholders)
                .decoration(TextDecoration.ITALIC, false);
    }

    /* ----------------------------------------------------------------- menus */

    /** Opens the main menu. */
    public void openMainMenu(Player player) {
        List<String> names = plugin.getHomeManager().getHomeNames(player.getUniqueId());
        // With no homes, no menu opens and the player only gets the no-homes message.
        if (names.isEmpty()) {
            plugin.sendMsg(player, "no-homes");
            return;
        }

        // Rounds the home count up to whole rows of nine, capped at six rows: 10 homes give
        // (9/9+1)*9 = 18 slots, and 60 homes give 63, which is capped to 54.
        int size = Math.min(54, ((names.size() - 1) / 9 + 1) * 9);
        HomesHolder holder = new HomesHolder();
        Inventory inv = Bukkit.createInventory(holder, size, plugin.getGuiComponent("main-title"));
        holder.inventory = inv;

        int slot = 0;
        for (String name : names) {
            // Homes beyond the last slot are not shown.
            if (slot >= size) break;
            Location loc = plugin.getHomeManager().getLocation(player.getUniqueId(), name);
            // A home with no location or no loaded world is skipped without using a slot, so
            // trailing slots can stay empty.
            if (loc == null || loc.getWorld() == null) continue;

            Material icon = plugin.getHomeManager().getIcon(player.getUniqueId(), name);
            ItemStack item = new ItemStack(icon);
            ItemMeta meta = item.getItemMeta();
            meta.displayName(plain("home-name", "{name}", name));
            meta.lore(List.of(
                    plain("lore-world", "{world}", loc.getWorld().getName()),
                    plain("lore-coords", "{x}", String.valueOf(loc.getBlockX()),
                            "{y}", String.valueOf(loc.getBlockY()),
                            "{z}", String.valueOf(loc.getBlockZ())),
                    Component.empty(),
                    plain("lore-left-click"),
                    plain("lore-right-click"),
                    plain("lore-shift-click")));
            item.setItemMeta(meta);
            inv.setItem(slot, item);
            // The slot index is the key that onClick uses to find which home was clicked.
            holder.homes.put(slot, name);
            slot++;
        }

        player.openInventory(inv);
    }

    /** Opens the icon picker for a specific home. */
    public void openIconPicker(Player player, String homeName) {
        IconPickerHolder holder = new IconPickerHolder(homeName);
        Inventory inv = Bukkit.createInventory(holder, 27,
                plugin.getGuiComponent("picker-title", "{name}", homeName));
        holder.inventory = inv;

        // Slot 10: whatever the player is currently holding - any item at all.
        ItemStack hand = player.getInventory().getItemInMainHand();
        // Air is excluded, and isItem rules out materials that cannot exist as an item stack.
        if (!hand.getType().isAir() && hand.getType().isItem()) {
            // A fresh stack of just the type, so the held item's own name and meta are not shown.
            ItemStack handChoice = new ItemStack(hand.getType());
            ItemMeta meta = handChoice.getItemMeta();
            meta.displayName(plain("hand-item-name"));
            meta.lore(List.of(
                    plain("hand-item-lore-1", "{icon}", hand.getType().name()),
                    plain("hand-item-lore-2")));
            handChoice.setItemMeta(meta);
            inv.setItem(10, handChoice);
            holder.choices.put(10, hand.getType());
        }

        // Preset blocks in the middle and bottom rows.
        int[] presetSlots = { 12, 13, 14, 15, 16, 21, 22, 23 };
        for (int i = 0; i < PRESET_ICONS.size() && i < presetSlots.length; i++) {
            Material mat = PRESET_ICONS.get(i);
            ItemStack item = new ItemStack(mat);
            ItemMeta meta = item.getItemMeta();
            // The preset label is the raw material enum name, coloured white through parseMsg.
            meta.displayName(plugin.parseMsg("<white>" + mat.name()).decoration(TextDecoration.ITALIC, false));
            meta.lore(List.of(plain("preset-lore")));
            item.setItemMeta(meta);
            inv.setItem(presetSlots[i], item);
            holder.choices.put(presetSlots[i], mat);
        }

        // Back button.
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.displayName(plain("back-button"));
        back.setItemMeta(backMeta);
        inv.setItem(18, back);
        // The stored slot lets onClick test for the back button without comparing items.
        holder.backSlot = 18;

        player.openInventory(inv);
    }

    /* ------------------------------------------------------------- listeners */

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;

        InventoryHolder holder = e.getInventory().getHolder();
        // Any inventory whose holder is not one of these two menus is left to other handlers.
        if (!(holder instanceof HomesHolder) && !(holder instanceof IconPickerHolder)) return;
        // Cancelling before the clicked-inventory check also stops shift-clicks from the player's
        // own inventory from moving items into the menu.
        e.setCancelled(true);

        // Clicks in the player's own inventory below the menu are cancelled but otherwise ignored.
        if (e.getClickedInventory() != e.getInventory()) return;

        if (holder instanceof HomesHolder homesHolder) {
            String name = homesHolder.homes.get(e.getSlot());
            if (name == null) return;
            // Shift is tested first because a shift-click also counts as a left or right click,
            // and would otherwise teleport or delete.
            if (e.getClick().isShiftClick()) {
                openIconPicker(player, name);
            } else if (e.getClick().isRightClick()) {
                plugin.getHomeManager().deleteHome(player.getUniqueId(), name);
                player.closeInventory();
                plugin.sendMsg(player, "home-deleted", "{name}", name);
                // The menu reopens one tick later with the updated list, and if no homes remain
                // openMainMenu sends no-homes instead of opening.
                Bukkit.getScheduler().runTask(plugin, () -> openMainMenu(player));
            } else if (e.getClick().isLeftClick()) {
                // The location may be null here, and TeleportManager.teleport answers that with
                // home-not-found.
                Location loc = plugin.getHomeManager().getLocation(player.getUniqueId(), name);
                player.closeInventory();
                plugin.getTeleportManager().teleport(player, name, loc);
            }
            return;
        }

        IconPickerHolder picker = (IconPickerHolder) holder;
        int slot = e.getSlot();

        if (slot == picker.backSlot) {
            // Opening the main menu replaces the picker directly, with no close first.
            openMainMenu(player);
            return;
        }

        Material chosen = picker.choices.get(slot);
        // Empty slots, and slot 10 when nothing was in hand, have no choice and are ignored.
        if (chosen == null) return;

        plugin.getHomeManager().setIcon(player.getUniqueId(), picker.homeName, chosen);
        plugin.sendMsg(player, "icon-updated", "{name}", picker.homeName, "{icon}", chosen.name());
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.4f);
        // The main menu reopens on the next tick so it shows the new icon.
        Bukkit.getScheduler().runTask(plugin, () -> openMainMenu(player));
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        // A drag can touch several slots at once, so it is cancelled outright for both menus.
        InventoryHolder holder = e.getInventory().getHolder();
        if (holder instanceof HomesHolder || holder instanceof IconPickerHolder) {
            e.setCancelled(true);
        }
    }
}
