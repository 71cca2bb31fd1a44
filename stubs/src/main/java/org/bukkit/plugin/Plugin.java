/* Stand-in for a loaded plug-in. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    Logger getLogger();

    Server getServer();

    File getDataFolder();

    PluginDescriptionFile getDescription();

    boolean isEnabled();

    void saveResource(String name, boolean replace);
}
