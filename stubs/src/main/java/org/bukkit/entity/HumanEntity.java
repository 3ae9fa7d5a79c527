// Stand-in for the Paper API, not the real server: an entity that can click in inventories.
package org.bukkit.entity;

public interface HumanEntity extends Entity {
}
