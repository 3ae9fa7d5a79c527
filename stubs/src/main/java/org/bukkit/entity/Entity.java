// Stand-in for the Paper API, not the real server: anything in a world that can take damage.
package org.bukkit.entity;

public interface Entity {
}
