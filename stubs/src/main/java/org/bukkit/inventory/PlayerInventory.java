// Stand-in for the Bukkit API, not the real one: a player's own inventory, with the main-hand item.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private ItemStack itemInMainHand = new ItemStack(Material.AIR);

    public PlayerInventory(InventoryHolder holder) {
        super(holder, 36, "Inventory");
    }

    public ItemStack getItemInMainHand() {
        return itemInMainHand;
    }

    public void setItemInMainHand(ItemStack item) {
        itemInMainHand = item;
    }
}
