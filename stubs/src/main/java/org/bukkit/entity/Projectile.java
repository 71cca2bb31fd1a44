/* Stand-in for a projectile, such as an arrow, and the entity that shot it. */
package org.bukkit.entity;

import java.util.UUID;

public final class Projectile extends Entity {
    private final Entity shooter;

    public Projectile(Entity shooter) {
        super(UUID.randomUUID(), "Arrow", shooter.getWorld());
        this.shooter = shooter;
    }

    public Entity getShooter() {
        return shooter;
    }
}
