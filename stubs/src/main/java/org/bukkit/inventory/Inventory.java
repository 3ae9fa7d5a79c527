// Stand-in for the Paper API, not the real server: numbered slots of items under a holder and a title.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class Inventory {

    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public Component title() {
        return title;
    }
}
