/* Stand-in for a plug-in's main class: its server, plugin.yml, folder, logger and commands. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    /** Called by the stand-in's plug-in manager, before the plug-in is enabled. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        String name = description.getName();
        logger = new Logger(name, null) {
            @Override
            public void log(LogRecord r) {
                server.print("[" + name + "] " + (r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ")
                        + r.getMessage() + (r.getThrown() == null ? "" : " (" + r.getThrown() + ")"));
            }
        };
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Calls onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    /** This plug-in's command of that name, from plugin.yml; null if it has none. */
    public PluginCommand getCommand(String name) {
        // Bukkit lowercases the name and first tries it unprefixed; this stub looks up only the
        // prefixed name as given.
        return server.getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + name);
    }

    /** Copies the file shipped in the plug-in's jar into its folder. */
    @Override
    public void saveResource(String name, boolean replace) {
        File file = new File(dataFolder, name);
        if (file.exists() && !replace) {
            // Bukkit logs a warning when the file exists and replace is false; this stub returns
            // silently.
            return;
        }
        // Bukkit throws IllegalArgumentException for a resource absent from the jar; this stub has
        // no such check.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
