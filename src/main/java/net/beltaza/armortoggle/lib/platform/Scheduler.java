/*
 * Runs tasks on the right thread. On Folia the global region's and each entity's own schedulers
 * are used, looked up by reflection so the class loads on plain Spigot; elsewhere the main thread.
 */
package net.beltaza.armortoggle.lib.platform;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class Scheduler {

    /** A repeating task that can be stopped. */
    public interface Task {
        void cancel();
    }

    private static final String FOLIA_SCHEDULERS = "io.papermc.paper.threadedregions.scheduler.";

    private static final boolean FOLIA = present("io.papermc.paper.threadedregions.RegionizedServer");

    private Scheduler() {
    }

    private static boolean present(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean folia() {
        return FOLIA;
    }

    /** Every {@code period} ticks after {@code delay}; on Folia on the global region. */
    public static Task timer(Plugin plugin, Runnable task, long delay, long period) {
        if (!FOLIA) {
            return Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period)::cancel;
        }
        Object global = call(Server.class, Bukkit.getServer(), "getGlobalRegionScheduler");
        Object scheduled = call(type("GlobalRegionScheduler"), global, "runAtFixedRate",
                plugin, (Consumer<Object>) t -> task.run(), delay, period);
        return () -> call(type("ScheduledTask"), scheduled, "cancel");
    }

    /**
     * Runs the task on the entity's own scheduler on Folia, else on the main thread at the next
     * tick. Callable from any thread.
     */
    public static void atEntity(Plugin plugin, Entity entity, Runnable task) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTask(plugin, task);
            return;
        }
        Object own = call(Entity.class, entity, "getScheduler");
        call(type("EntityScheduler"), own, "run", plugin, (Consumer<Object>) t -> task.run(), null);
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName(FOLIA_SCHEDULERS + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the public method of that name and argument count that the type declares. */
    private static Object call(Class<?> type, Object target, String name, Object... args) {
        try {
            for (Method method : type.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    return method.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(type.getName() + "." + name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
