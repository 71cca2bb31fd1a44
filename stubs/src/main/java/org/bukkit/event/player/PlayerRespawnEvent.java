/* Stand-in: the player respawned. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerRespawnEvent extends PlayerEvent {
    /**
     * Bukkit's event also carries the respawn location; this stub keeps none.
     */
    public PlayerRespawnEvent(Player player) {
        super(player);
    }
}
