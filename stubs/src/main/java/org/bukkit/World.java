/* Stand-in for a server world: only its name. */
package org.bukkit;

public final class World {
    private final String name;

    World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
