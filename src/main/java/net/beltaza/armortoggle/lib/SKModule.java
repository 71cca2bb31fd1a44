/*
 * Base of a plugin's main class on top of JavaPlugin: the plugin can switch itself off through
 * the server, and can tell whether a command belongs to it.
 */
package net.beltaza.armortoggle.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class SKModule extends JavaPlugin {

    /** Schaltet das Plugin ueber den Server ab - wie nach einem gescheiterten Start. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /** Gehoert der Befehl diesem Plugin? */
    protected boolean owns(PluginCommand command) {
        return command.getPlugin() == this;
    }
}
