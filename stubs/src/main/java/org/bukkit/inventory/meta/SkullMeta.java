// Stand-in for the Bukkit API, not the real one: the meta of a player head, with its owner.
package org.bukkit.inventory.meta;

import org.bukkit.entity.Player;

public class SkullMeta extends ItemMeta {
    private Player owningPlayer;

    /**
     * Returns nothing here; Bukkit returns a boolean.
     */
    public void setOwningPlayer(Player owner) {
        owningPlayer = owner;
    }
}
