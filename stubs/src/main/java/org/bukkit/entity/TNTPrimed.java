/* Stand-in for lit TNT and the entity that lit it. */
package org.bukkit.entity;

import java.util.UUID;

public final class TNTPrimed extends Entity {
    private final Entity source;

    public TNTPrimed(Entity source) {
        super(UUID.randomUUID(), "Primed TNT", source.getWorld());
        this.source = source;
    }

    public Entity getSource() {
        return source;
    }
}
