/*
 * The stand-in server's console: loads the plug-in jar named on the command line, then runs the
 * lines of standard input one after another (the README lists them). Tests drive the same class.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;

public final class Console {
    private final Server server;
    private final PluginManager plugins;

    public Console(File folder, PrintStream out) {
        server = new Server(folder, out);
        plugins = server.getPluginManager();
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(new File("."), System.out);
        console.start(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!console.run(line)) {
                System.exit(0);
            }
        }
        console.run("stop");
        System.exit(0);
    }

    /** Loads the plug-in whose plugin.yml the loader holds, and enables it. */
    public void start(ClassLoader loader) {
        server.call(() -> plugins.enablePlugin(plugins.load(loader)));
    }

    /** Runs one line; false once the server has stopped. */
    public boolean run(String line) {
        String[] w = line.strip().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> {
                }
                case "join" -> {
                    // A real login: the pre-login event off the main thread, then the join on it.
                    plugins.callEvent(new AsyncPlayerPreLoginEvent(Player.idOf(w[1])));
                    server.call(() -> {
                        Player player = server.player(w[1]);
                        player.online = true;
                        refresh(player);
                        plugins.callEvent(new PlayerJoinEvent(player));
                    });
                }
                case "wait" -> {
                    CountDownLatch done = new CountDownLatch(1);
                    server.getScheduler().runTaskLater(null, done::countDown, Long.parseLong(w[1]));
                    done.await();
                }
                case "stop" -> {
                    server.call(plugins::disableAll);
                    server.shutdown();
                    return false;
                }
                default -> server.call(() -> act(w, line.stripLeading().split(" ", 3)));
            }
        } catch (RuntimeException | InterruptedException e) {
            server.print("! " + e.getMessage());
        }
        return true;
    }

    /** The lines that run on the main thread; rest is the line cut after its second word. */
    private void act(String[] w, String[] rest) {
        switch (w[0]) {
            case "quit" -> {
                Player player = online(w[1]);
                plugins.callEvent(new PlayerQuitEvent(player));
                player.online = false;
            }
            case "op" -> server.player(w[1]).op = true;
            case "perm" -> server.player(w[1]).permissions.put(w[2], Boolean.parseBoolean(w[3]));
            case "equip" -> equip(online(w[1]), EquipmentSlot.valueOf(w[2].toUpperCase(Locale.ROOT)), w[3]);
            case "world" -> {
                Player player = online(w[1]);
                World from = player.getWorld();
                if (fire(new PlayerTeleportEvent(player))) {
                    player.setWorld(server.world(w[2]));
                    refresh(player);
                    if (from != player.getWorld()) {
                        fire(new PlayerChangedWorldEvent(player));
                    }
                }
            }
            case "respawn" -> {
                Player player = online(w[1]);
                refresh(player);
                fire(new PlayerRespawnEvent(player));
            }
            // A real server sets the new game mode when this event is not cancelled; here only the
            // event fires and the mode stays as it was.
            case "gamemode" -> fire(new PlayerGameModeChangeEvent(online(w[1])));
            case "hit" -> {
                Player attacker = online(w[1]);
                Entity damager = w.length < 4 ? attacker
                        : w[3].equals("arrow") ? new Projectile(attacker) : new TNTPrimed(attacker);
                fire(new EntityDamageByEntityEvent(damager, online(w[2])));
            }
            case "cmd", "tab" -> {
                CommandSender sender = w[1].equals("console") ? server.console : online(w[1]);
                String[] words = rest[2].split(" ", -1);
                String[] args = Arrays.copyOfRange(words, 1, words.length);
                PluginCommand command = server.getPluginCommand(words[0]);
                if (command == null) {
                    sender.sendMessage("Unknown command. Type \"/help\" for help.");
                } else if (w[0].equals("cmd")) {
                    // A real server first fires PlayerCommandPreprocessEvent for a player's
                    // command; this stub calls the command directly.
                    command.execute(sender, words[0], args);
                } else {
                    server.print("[" + sender.getName() + "] tab: " + command.tabComplete(sender, words[0], args));
                }
            }
            case "sees" -> server.print(online(w[1]).sees(online(w[2])));
            case "papi" -> server.print("[" + w[1] + "] papi: "
                    + PlaceholderAPI.setPlaceholders(server.player(w[1]), rest[2]));
            case "reload" -> plugins.reload();
            default -> throw new IllegalArgumentException("unknown line: " + String.join(" ", w));
        }
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** True unless a handler cancelled it. */
    private boolean fire(Event event) {
        plugins.callEvent(event);
        return !event.isCancelled();
    }

    /** A real change of armor: every client that was sent another item for that slot now shows the real one. */
    private void equip(Player player, EquipmentSlot slot, String material) {
        Material type = Material.matchMaterial(material);
        if (type == null) {
            throw new IllegalArgumentException("no material " + material);
        }
        player.getInventory().setItem(slot, type == Material.AIR ? null : new ItemStack(type));
        for (Player viewer : server.getOnlinePlayers()) {
            Map<EquipmentSlot, ItemStack> sent = viewer.sent.get(player.getUniqueId());
            if (sent != null) {
                sent.remove(slot);
            }
        }
    }

    /** The player appears anew (join, respawn, world change, teleport): both ways, clients show real armor. */
    private void refresh(Player player) {
        player.sent.clear();
        for (Player viewer : server.getOnlinePlayers()) {
            viewer.sent.remove(player.getUniqueId());
        }
    }
}
