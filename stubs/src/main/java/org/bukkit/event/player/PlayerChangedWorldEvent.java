/* Stand-in: the player is in another world. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerChangedWorldEvent extends PlayerEvent {
    public PlayerChangedWorldEvent(Player player) {
        super(player);
    }
}
