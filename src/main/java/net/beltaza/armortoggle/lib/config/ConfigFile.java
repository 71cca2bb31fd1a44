/*
 * One YAML file in the plugin's folder. load reads it; with copyDefault it first writes the copy
 * shipped in the jar when the file is missing, and never overwrites an edited one.
 */
package net.beltaza.armortoggle.lib.config;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class ConfigFile {

    private final Plugin plugin;
    private final String name;
    private YamlConfiguration yaml;

    public ConfigFile(Plugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    /** Laedt die Datei - vorher die mitgelieferte Vorlage ablegen, falls {@code copyDefault}. */
    public ConfigFile load(boolean copyDefault) {
        File file = new File(plugin.getDataFolder(), name);
        if (copyDefault && !file.exists()) {
            plugin.saveResource(name, false);
        }
        yaml = YamlConfiguration.loadConfiguration(file);
        return this;
    }

    public YamlConfiguration yaml() {
        return yaml;
    }
}
