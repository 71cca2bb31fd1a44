/* Stand-in: a player logging in, off the main thread, before the join. The stand-in admits all. */
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.event.Event;

public final class AsyncPlayerPreLoginEvent extends Event {
    public enum Result {
        ALLOWED
    }

    private final UUID id;

    public AsyncPlayerPreLoginEvent(UUID id) {
        this.id = id;
    }

    public UUID getUniqueId() {
        return id;
    }

    public Result getLoginResult() {
        return Result.ALLOWED;
    }
}
