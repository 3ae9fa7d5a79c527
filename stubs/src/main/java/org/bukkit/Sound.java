// Stand-in for the Paper API, not the real server: the sounds the plug-in plays.
package org.bukkit;

public enum Sound {
    ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_ENDERMAN_TELEPORT, ENTITY_VILLAGER_NO, BLOCK_NOTE_BLOCK_PLING, BLOCK_NOTE_BLOCK_HAT
}
