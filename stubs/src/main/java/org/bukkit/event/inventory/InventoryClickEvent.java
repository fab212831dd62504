// Stand-in for the Bukkit API, not the real one: a player clicks a slot of the open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * getCurrentItem reads the slot live from the inventory, so a slot outside it, such as -999,
 * throws here, where Bukkit gives null.
 */
public class InventoryClickEvent {
    private final Player whoClicked;
    private final Inventory inventory;
    private final int slot;
    private final boolean rightClick;
    private boolean cancelled;

    public InventoryClickEvent(Player whoClicked, Inventory inventory, int slot, boolean rightClick) {
        this.whoClicked = whoClicked;
        this.inventory = inventory;
        this.slot = slot;
        this.rightClick = rightClick;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Player getWhoClicked() {
        return whoClicked;
    }

    public ItemStack getCurrentItem() {
        return inventory.getItem(slot);
    }

    public int getSlot() {
        return slot;
    }

    public boolean isLeftClick() {
        return !rightClick;
    }

    public boolean isRightClick() {
        return rightClick;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
