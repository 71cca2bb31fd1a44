/*
 * Stand-in for the plug-in manager: loads a plug-in from its plugin.yml, enables and disables it,
 * keeps its permissions' defaults, and calls event handlers by priority. PlaceholderAPI is present.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PluginManager {
    private record Handler(Class<? extends Event> type, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
    }

    private final Server server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    /** Each loaded plug-in and the class loader it came from, for a reload. */
    private final Map<JavaPlugin, ClassLoader> loaded = new LinkedHashMap<>();
    private final Map<String, String> defaults = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
        JavaPlugin placeholders = new JavaPlugin() {
        };
        placeholders.init(server, new PluginDescriptionFile(Map.of("name", "PlaceholderAPI", "version", "stand-in")),
                new File(server.folder, "plugins/PlaceholderAPI"));
        plugins.add(placeholders);
        placeholders.setEnabled(true);
    }

    /** Reads plugin.yml through the loader, creates the main class, and registers its commands and permissions. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) {
        Map<String, Object> yml;
        JavaPlugin plugin;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
            plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plug-in", e);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yml);
        String name = description.getName();
        plugin.init(server, description, new File(server.folder, "plugins/" + name));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((command, spec) -> {
            PluginCommand bound = new PluginCommand(command, plugin, String.valueOf(spec.getOrDefault("usage", "")));
            List<String> labels = new ArrayList<>(List.of(command));
            labels.addAll((List<String>) spec.getOrDefault("aliases", List.of()));
            for (String label : labels) {
                label = label.toLowerCase(Locale.ROOT);
                server.commands.putIfAbsent(label, bound);
                server.commands.put(name.toLowerCase(Locale.ROOT) + ":" + label, bound);
            }
        });
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of()))
                .forEach((node, spec) -> defaults.put(node, String.valueOf(spec.getOrDefault("default", "op"))));
        plugins.add(plugin);
        loaded.put(plugin, loader);
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().severe("Error while enabling: " + e);
            e.printStackTrace();
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, then ends the plug-in's tasks and event handlers. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        ((JavaPlugin) plugin).setEnabled(false);
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
    }

    public void disableAll() {
        loaded.keySet().forEach(this::disablePlugin);
    }

    /** As /reload does: every loaded plug-in is disabled, then created anew from its loader and enabled. */
    public void reload() {
        List<ClassLoader> loaders = new ArrayList<>(loaded.values());
        disableAll();
        plugins.removeAll(loaded.keySet());
        loaded.clear();
        server.commands.clear();
        for (ClassLoader loader : loaders) {
            enablePlugin(load(loader));
        }
    }

    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    /** The default of a permission in plugin.yml: true, false, op or not op; null if none. */
    public String permissionDefault(String node) {
        return defaults.get(node);
    }

    /** Each public method marked @EventHandler that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here; Bukkit also takes the listener's own private and
        // protected @EventHandler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler marked = method.getAnnotation(EventHandler.class);
            if (marked == null || method.getParameterCount() != 1) {
                continue;
            }
            method.setAccessible(true);
            // A parameter that is not an Event throws ClassCastException here, where Bukkit logs
            // the bad signature and skips the method.
            registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, marked.priority(),
                    (l, event) -> {
                        try {
                            method.invoke(l, event);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e.getCause());
                        }
                    }, plugin, marked.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlers.add(new Handler(type, listener, priority, executor, plugin, ignoreCancelled));
    }

    public void unregister(Listener listener) {
        handlers.removeIf(h -> h.listener == listener);
    }

    /** Each handler of this event, LOWEST first; one that ignores cancelled events skips a cancelled one. */
    public void callEvent(Event event) {
        // No thread check here; Bukkit throws when a synchronous event is called off the main
        // thread, or an asynchronous one from it.
        List<Handler> order = new ArrayList<>(handlers);
        order.sort(Comparator.comparing(Handler::priority));
        for (Handler h : order) {
            // isInstance lets a handler taking PlayerEvent or Event receive every subclass, while
            // Bukkit keeps handlers per event class and refuses to register one for a class
            // without its own handler list.
            if (!h.type.isInstance(event) || h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.executor.execute(h.listener, event);
            } catch (RuntimeException e) {
                // Only RuntimeException is caught, so an Error from a handler ends this call and
                // skips the later handlers; Bukkit catches any Throwable, logs it and goes on.
                e.printStackTrace();
            }
        }
    }
}
