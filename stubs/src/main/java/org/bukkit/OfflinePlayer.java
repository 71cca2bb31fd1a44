/* Stand-in for a player who may be offline: getPlayer is null then. */
package org.bukkit;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    Player getPlayer();
}
