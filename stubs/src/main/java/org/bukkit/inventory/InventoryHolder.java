// Stand-in for the Paper API, not the real server: the owner of an inventory, by which a plug-in
// knows its own menus.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
