// Stand-in for the Paper API, not the real server: a player's own inventory and the main-hand item.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {

    private ItemStack mainHand = new ItemStack(Material.AIR);

    public PlayerInventory() {
        super(null, 36, Component.empty());
    }

    public ItemStack getItemInMainHand() {
        return mainHand;
    }

    public void setItemInMainHand(ItemStack item) {
        mainHand = item;
    }
}
