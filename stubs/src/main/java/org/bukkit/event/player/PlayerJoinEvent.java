/* Stand-in: the player joined. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerJoinEvent extends PlayerEvent {
    /**
     * Bukkit's event also takes the join message; this stub keeps none.
     */
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
