// Stand-in for the Paper API, not the real server: a world of its kind whose blocks are AIR until set.
package org.bukkit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;

public class World {

    public enum Environment {
        NORMAL, NETHER, THE_END
    }

    private final String name;
    private final Environment environment;
    private final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(blocks.getOrDefault(List.of(x, y, z), Material.AIR));
    }

    /** Host side: the console's block line. */
    public void setType(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }
}
