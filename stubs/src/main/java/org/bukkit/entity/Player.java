// Stand-in for the Bukkit API, not the real one: a player online on the stand-in server.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender, InventoryHolder {
    private final Server server;
    private final String name;
    private final boolean op;
    private final InetSocketAddress address;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private Location location;
    private Inventory openInventory;
    private boolean online = true;

    public Player(Server server, String name, boolean op, InetSocketAddress address, Location location) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.address = address;
        this.location = location;
    }

    /** The offline-mode UUID, made from the name alone, so it is the same on every join. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Returns nothing here, where Bukkit returns whether the teleport worked.
     */
    public void teleport(Location to) {
        location = to;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void sendMessage(String message) {
        if (online) {
            server.println("[" + name + "] " + ChatColor.stripColor(message));
        }
    }

    /** An op has every permission, a player who is not op none. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    /** As on a real server, a kick from an asynchronous task throws. */
    public void kickPlayer(String reason) {
        if (!server.isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous player kick!");
        }
        if (online) {
            server.println("[" + name + "] kicked: " + ChatColor.stripColor(reason));
            server.quit(this);
        }
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOffline() {
        online = false;
        openInventory = null;
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
    }

    /** The chest that the player has open, else his own inventory. */
    public Inventory getOpenInventory() {
        return openInventory == null ? inventory : openInventory;
    }

    /** Shows the player alone another block at the location; prints as "[name] sees MATERIAL at x, y, z". */
    public void sendBlockChange(Location location, Material material, byte data) {
        if (online) {
            server.println("[" + name + "] sees " + material + " at " + (int) location.getX() + ", "
                    + (int) location.getY() + ", " + (int) location.getZ());
        }
    }

    public void closeInventory() {
        openInventory = null;
    }

    /** The stand-in shows an inventory only on `look`, so there is nothing to send again. */
    public void updateInventory() {
    }
}
