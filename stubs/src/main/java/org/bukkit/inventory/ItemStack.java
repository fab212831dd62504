// Stand-in for the Bukkit API, not the real one: an item with its meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    /** The stand-in shows neither the amount nor the damage value, so it keeps the type alone. */
    public ItemStack(Material type, int amount, short damage) {
        this(type);
    }

    public Material getType() {
        return type;
    }

    /** A copy: a change shows on the item only once it is given back to setItemMeta. */
    public ItemMeta getItemMeta() {
        if (meta != null) {
            return meta.clone();
        }
        // Air gets a meta here; Bukkit gives null for it.
        return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    public void setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta.clone();
    }
}
