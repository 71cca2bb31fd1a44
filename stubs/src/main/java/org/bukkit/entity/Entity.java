/* Stand-in for an entity: its id, name and world. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.World;

public class Entity {
    private final UUID id;
    private final String name;
    private volatile World world;

    public Entity(UUID id, String name, World world) {
        this.id = id;
        this.name = name;
        this.world = world;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public World getWorld() {
        return world;
    }

    /**
     * Bukkit entities have no setWorld; they change world by being teleported.
     */
    public void setWorld(World world) {
        this.world = world;
    }
}
