// Stand-in for the Bukkit API, not the real one: hides parts of an item's tooltip.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES
}
