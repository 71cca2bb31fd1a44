/* Stand-in for a plug-in's plugin.yml. */
package org.bukkit.plugin;

import java.util.Map;

public final class PluginDescriptionFile {
    private final Map<String, Object> yml;

    public PluginDescriptionFile(Map<String, Object> yml) {
        this.yml = yml;
    }

    public String getName() {
        // With no name key this gives "null"; Bukkit rejects such a plugin.yml.
        return String.valueOf(yml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yml.get("version"));
    }
}
