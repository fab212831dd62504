// Stand-in for the Bukkit API, not the real one: a player moves or turns.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * No from or to location, unlike Bukkit's.
 */
public class PlayerMoveEvent {
    private final Player player;

    public PlayerMoveEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
