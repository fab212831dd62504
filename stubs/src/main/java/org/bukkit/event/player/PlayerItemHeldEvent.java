// Stand-in for the Bukkit API, not the real one: a player takes another item in the main hand.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Carries no slot numbers, unlike Bukkit's.
 */
public class PlayerItemHeldEvent {
    private final Player player;

    public PlayerItemHeldEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
