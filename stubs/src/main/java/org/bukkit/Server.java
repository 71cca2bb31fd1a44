/*
 * Stand-in for the Minecraft server, so the plug-in runs here: players and worlds, the commands of
 * plugin.yml, a main thread ticking 20 times a second, and a printed line for all that a player or
 * their client receives. It is no game server: nothing moves, and only what the plug-in calls is
 * there.
 */
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    /** Plug-ins get plugins/NAME/ below this folder. */
    public final File folder;
    /** Every label of every plug-in command, lower case. */
    public final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final PrintStream out;
    /** Everyone who has joined, by lower-case name; touched on the main thread only. */
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final PluginManager pluginManager;
    private volatile boolean running = true;

    /** Holds every permission; what it is sent is printed. */
    public final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            print("[CONSOLE] chat: " + message);
        }
    };

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.server = this;
        pluginManager = new PluginManager(this);
        new Thread(this::loop, "Server thread").start();
    }

    /** The main thread: each job as it comes, and a tick every 50 ms. */
    private void loop() {
        long next = System.nanoTime();
        while (running) {
            try {
                Runnable job = jobs.poll(next - System.nanoTime(), TimeUnit.NANOSECONDS);
                if (job != null) {
                    job.run();
                } else {
                    next += 50_000_000L;
                    scheduler.tick();
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs the job on the main thread and waits for it; its failure is thrown here. */
    public void call(Runnable job) {
        FutureTask<Void> task = new FutureTask<>(job, null);
        jobs.add(task);
        try {
            task.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Ends the main thread. */
    public void shutdown() {
        running = false;
    }

    public synchronized void print(String line) {
        out.println(line);
    }

    /** The player of that name, online or not; a new name gets a new player in world "world". */
    public Player player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new Player(this, name, world("world")));
    }

    public World world(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayer(UUID id) {
        for (Player player : getOnlinePlayers()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
