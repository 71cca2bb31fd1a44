/* Stand-in for a task on the main thread. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit's BukkitTask is an interface; this offers only cancel.
 */
public final class BukkitTask {
    final Plugin plugin;
    final Runnable task;
    final long period;
    long due;
    volatile boolean cancelled;

    BukkitTask(Plugin plugin, Runnable task, long due, long period) {
        this.plugin = plugin;
        this.task = task;
        this.due = due;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
