/* Stand-in for the main-thread scheduler: tasks may be added from any thread and run at a tick. */
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private volatile long now;

    /** At the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0L);
    }

    /** After delay ticks, then every period ticks; a period below 1 runs it once. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, now + Math.max(1L, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.forEach(t -> t.cancelled |= t.plugin == plugin);
    }

    /** One tick of the main thread: each task that is due runs. */
    public void tick() {
        now++;
        tasks.removeIf(t -> t.cancelled);
        for (BukkitTask t : tasks) {
            if (t.cancelled || t.due > now) {
                continue;
            }
            if (t.period > 0) {
                t.due += t.period;
            } else {
                t.cancel();
            }
            try {
                t.task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
