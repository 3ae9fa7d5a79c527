/*
 * One saved home: its lowercased name, where it is, and the material shown for it in the menu. The
 * icon can change after saving; the name and location are replaced by saving the home again.
 */
package sk.sellerex.homes;

import org.bukkit.Location;
import org.bukkit.Material;

public class HomeEntry {

    private final String name;
    private final Location location;
    private volatile Material icon;

    public HomeEntry(String name, Location location, Material icon) {
        this.name = name;
        this.location = location;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    public Material getIcon() {
        return icon;
    }

    public void setIcon(Material icon) {
        this.icon = icon;
    }
}
