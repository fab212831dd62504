// Stand-in for the Minecraft world, not the real one: keeps each block that was set; a block never
// set is STONE below y 64 and AIR from y 64 up.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class World {
    private final String name;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), y < 64 ? Material.STONE : Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }
}
