// Stand-in for the Bukkit API, not the real one: what a player did in a PlayerInteractEvent.
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK
}
