// Stand-in for the Paper API, not the real server: how a slot was clicked; a shift-click is a left click too.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, RIGHT, SHIFT_LEFT;

    public boolean isLeftClick() {
        return this != RIGHT;
    }

    public boolean isRightClick() {
        return this == RIGHT;
    }

    public boolean isShiftClick() {
        return this == SHIFT_LEFT;
    }
}
