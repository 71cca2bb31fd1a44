/* Stand-in: the player is about to change game mode. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public final class PlayerGameModeChangeEvent extends PlayerEvent implements Cancellable {
    public PlayerGameModeChangeEvent(Player player) {
        super(player);
    }
}
