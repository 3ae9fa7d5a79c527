// Stand-in for the Paper API, not the real server: the materials the plug-in names, AIR, and WATER,
// a block with no item form.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, WATER, GRASS_BLOCK, STONE, SAND, OAK_LOG, RED_BED, DIAMOND_BLOCK, NETHERRACK, END_STONE, ARROW;

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isItem() {
        return this != WATER;
    }

    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
