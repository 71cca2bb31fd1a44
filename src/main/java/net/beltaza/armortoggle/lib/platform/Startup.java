/* The one log line that says a plugin is up, written after a start that did not throw. */
package net.beltaza.armortoggle.lib.platform;

import org.bukkit.plugin.Plugin;

public final class Startup {

    private Startup() {
    }

    /** Meldet den erfolgreichen Start. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " is up.");
    }
}
