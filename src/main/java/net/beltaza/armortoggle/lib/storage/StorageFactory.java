/*
 * Builds the storage from the 'storage' section of the settings: a YAML file in the plugin's folder
 * ('file', data.yml by default) with one entry per namespace and key, kept across restarts. A file
 * that can't be read throws, so the start fails instead of overwriting it.
 */
package net.beltaza.armortoggle.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public final class StorageFactory {

    private StorageFactory() {
    }

    /** Baut die Speicherung auf. */
    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        String name = section == null ? "data.yml" : section.getString("file", "data.yml");
        return new YamlStorage(new File(plugin.getDataFolder(), name));
    }

    /** Synchronized: the login threads and the writer thread use it at once. */
    private static final class YamlStorage implements Storage {

        private final File file;
        private final Map<String, Map<String, Map<String, String>>> data = new LinkedHashMap<>();
        private boolean dirty;

        YamlStorage(File file) {
            this.file = file;
            if (!file.exists()) {
                return;
            }
            try (Reader in = Files.newBufferedReader(file.toPath())) {
                Map<String, Map<String, Map<String, Object>>> saved = new Yaml().load(in);
                if (saved != null) {
                    saved.forEach((namespace, keys) -> keys.forEach((key, values) -> {
                        Map<String, String> texts = new LinkedHashMap<>();
                        values.forEach((k, v) -> texts.put(k, String.valueOf(v)));
                        data.computeIfAbsent(namespace, n -> new LinkedHashMap<>()).put(key, texts);
                    }));
                }
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }

        @Override
        public synchronized Map<String, String> read(String namespace, String key) {
            Map<String, String> values = data.getOrDefault(namespace, Map.of()).get(key);
            return values == null ? Map.of() : Map.copyOf(values);
        }

        @Override
        public synchronized void write(String namespace, String key, Map<String, String> values) {
            data.computeIfAbsent(namespace, n -> new LinkedHashMap<>()).put(key, new LinkedHashMap<>(values));
            dirty = true;
        }

        @Override
        public synchronized void flush() {
            if (!dirty) {
                return;
            }
            try {
                file.getParentFile().mkdirs();
                Files.writeString(file.toPath(), new Yaml().dump(data));
                dirty = false;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void close() {
            flush();
        }
    }
}
