/* Stand-in for a YAML configuration file, read with SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public final class YamlConfiguration extends ConfigurationSection {
    private YamlConfiguration(Map<?, ?> values) {
        super(values);
    }

    /** The file's values; a missing or broken file is reported and reads as empty, as on a server. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            return new YamlConfiguration(new Yaml().load(in));
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot load " + file + ": " + e);
            return new YamlConfiguration(null);
        }
    }
}
