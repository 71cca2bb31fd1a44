/* Stand-in: the player is about to be moved. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public final class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    public PlayerTeleportEvent(Player player) {
        super(player);
    }
}
