// Stand-in for the Bukkit API, not the real one: static access to the running stand-in server.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    static void setServer(Server running) {
        server = running;
    }

    public static Server getServer() {
        return server;
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    /** A copy, so that a caller may kick players while it loops over them. */
    public static List<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    /**
     * Exact name only, ignoring case; Bukkit also accepts a unique name prefix.
     */
    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static Player getPlayer(UUID uuid) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    /** As on a real server, a chest holds 9 to 54 slots in whole rows of nine. */
    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("a chest has 9 to 54 slots in rows of nine, not " + size);
        }
        return new Inventory(holder, size, title);
    }

    public static void broadcast(String message, String permission) {
        for (Player player : getOnlinePlayers()) {
            if (player.hasPermission(permission)) {
                player.sendMessage(message);
            }
        }
        server.getConsole().sendMessage(message);
    }
}
