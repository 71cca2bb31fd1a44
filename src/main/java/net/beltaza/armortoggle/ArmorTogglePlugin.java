/*
 * Wires the toggle together. start builds the settings, store and hider, registers the listener
 * and a per-tick call to hider.tick, hooks PlaceholderAPI when present, and binds both commands. A
 * saved choice goes from storage into the pending map at pre-login, then to the hider at join;
 * without a pending entry it is read after the join. Commands update the hider first and queue the
 * save second. stop halts events and ticks before the hider restores everyone and the store drains
 * its queue.
 */
package net.beltaza.armortoggle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.armortoggle.lib.platform.Players;
import net.beltaza.armortoggle.lib.platform.Scheduler;
import net.beltaza.armortoggle.lib.storage.StorageFactory;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/**
 * Armor Toggle - a player switches their own gear out of sight.
 *
 * <p>The central wiring: {@code /togglearmor} hides the configured slots for
 * THAT player. A PvP hit can switch the gear back on briefly.</p>
 */
public final class ArmorTogglePlugin extends ArmorToggleBase {

    /** Loaded in {@link #start} and swapped whole on {@code /skarmortoggle reload}. */
    private volatile Settings settings;

    /**
     * Both are created in start and stay null if start throws before reaching them; stop checks
     * each for null.
     */
    private ArmorStore store;
    private Hider hider;

    private ArmorListener listener;
    private Listener tickEndListener;
    private Scheduler.Task ticker;

    /**
     * The saved choice, read in the pre-login window.
     *
     * <p>{@code null} means the player has never chosen - so the join can tell "off" from
     * "not decided yet" and fall back to the config default.
     */
    record Pending(Boolean hidden, long at) {
    }

    /**
     * Pre-login writes this off the main thread and join reads it on the main thread, hence the
     * concurrent map. An entry lives until join removes it or a later pre-login prunes it.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    @Override
    protected void start() {
        settings = new Settings(config().yaml(), getLogger());

        // Die Speicherung wird aus dem Abschnitt 'storage' der settings.yml aufgebaut.
        store = new ArmorStore(this, StorageFactory.baue(this,
                config().yaml().getConfigurationSection("storage")));
        hider = new Hider(this);

        listener = new ArmorListener(this);
        getServer().getPluginManager().registerEvents(listener, this);

        // A /reload with players already online: the pre-login window lies behind us, so read
        // their choice now and keep them shown until it arrives.
        Players.each(this, this::loadLate);

        // Started after the online players were handed to the hider, so the first tick already
        // sees them.
        String tickMode = startTicker();

        // The expansion class is only touched when PlaceholderAPI is present.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (ArmorPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skarmortoggle_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        bind("togglearmor", new ToggleCommand(this));
        bind("skarmortoggle", new AdminCommand(this));
        warnAboutStolenCommand();

        // The volatile field is read once, so the whole log line describes one settings object.
        Settings s = settings;
        getLogger().info("Armor toggle ready: hides " + s.slots.size() + " slot(s)"
                + (s.alwaysVisible.isEmpty() ? "" : ", always visible: " + s.alwaysVisible)
                + ", PvP reveal "
                + (s.pvpEnabled && s.revealMillis > 0
                        ? s.revealMillis / 1000.0 + " s" : "off")
                + ", checked " + tickMode + ".");
    }

    /** Startet den Takt und nennt ihn - fuer die Ladezeile. */
    private String startTicker() {
        // Folia gets a one-tick repeating timer, Paper its end-of-tick event, and other servers a
        // one-tick timer. The returned text only feeds the startup log.
        if (Scheduler.folia()) {
            ticker = Scheduler.timer(this, hider::tick, 1L, 1L);
            return "every tick in each player's region (Folia)";
        }
        // On Paper, tick at the end of every server tick; otherwise fall back to a timer.
        try {
            // Looked up by name through reflection, so the class loads on servers without Paper. A
            // missing class, or one that is not an Event, falls back to the timer below.
            Class<? extends Event> endEvent = Class.forName(
                    "com.destroystokyo.paper.event.server.ServerTickEndEvent").asSubclass(Event.class);
            // An empty listener serves only as the handle for registering the executor and later
            // unregistering it.
            tickEndListener = new Listener() {
            };
            getServer().getPluginManager().registerEvent(endEvent, tickEndListener,
                    EventPriority.MONITOR, (listener, event) -> {
                        // The isInstance test skips any event of another type handed to this
                        // executor.
                        if (endEvent.isInstance(event)) {
                            hider.tick();
                        }
                    }, this, false);
            return "at the end of every tick (Paper)";
        } catch (ClassNotFoundException | ClassCastException e) {
            ticker = Scheduler.timer(this, hider::tick, 1L, 1L);
            return "every tick";
        }
    }

    @Override
    protected void stop() {
        if (listener != null) {
            // Listeners go first, so no event reaches the hider or store while they are being shut
            // down.
            HandlerList.unregisterAll(listener);
        }
        if (tickEndListener != null) {
            HandlerList.unregisterAll(tickEndListener);
            tickEndListener = null;
        }
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        if (hider != null) {
            // Everyone is restored before the store closes; saves already queued by commands are
            // still drained by shutdown.
            hider.restoreAll();
        }
        if (store != null) {
            store.shutdown();
        }
        pending.clear();
    }

    /** Re-reads the config and tells the hider about the fresh settings. */
    void reload() {
        reloadConfigFile();
        // The new settings are in place before the hider is told, so reloaded can read them
        // through settings().
        settings = new Settings(config().yaml(), getLogger());
        hider.reloaded();
    }

    Settings settings() {
        return settings;
    }

    Hider hider() {
        return hider;
    }

    ArmorStore store() {
        return store;
    }

    /** Pre-login: fetch the saved choice now; entries older than two minutes are dropped. */
    void prelogin(UUID id) {
        long now = System.currentTimeMillis();
        // Prunes entries whose join never came. An entry made at time t is dropped by the first
        // pre-login after t + 120000 ms.
        pending.values().removeIf(p -> now - p.at() > 120_000L);
        // readNow blocks this login thread on storage. A null result, meaning never chosen or
        // unreadable, is kept as null.
        pending.put(id, new Pending(store.readNow(id), now));
    }

    /**
     * Player join: apply the saved choice - instantly when it is already there, or while still
     * showing them until it arrives.
     */
    void join(Player player) {
        // remove rather than get, so an entry serves exactly one join.
        Pending early = pending.remove(player.getUniqueId());
        if (early == null) {
            loadLate(player);
        } else {
            // A null saved choice falls back to the config default, while an explicit false keeps
            // the player shown.
            hider.join(player, early.hidden() == null
                    ? settings.defaultHidden : early.hidden());
        }
    }

    /**
     * Reads the saved choice AFTER the join - for reloads and for players without a pre-login
     * record.
     */
    private void loadLate(Player player) {
        UUID id = player.getUniqueId();
        // Shown first, so the player is tracked at once and nothing is hidden on a guess while the
        // read is queued.
        hider.join(player, false); // show them until the record has been answered
        // The result arrives on the writer thread and is moved onto the player's own scheduler
        // before it touches the hider.
        store.read(id, stored -> Scheduler.atEntity(this, player, () -> {
            // The player may have quit while the read was queued; in that case nothing is set.
            if (player.isOnline()) {
                // Null, whether never chosen or a failed read, again falls back to the default.
                hider.setHidden(id, stored == null ? settings.defaultHidden : stored);
            }
        }));
    }

    // ------------------------------------------------------------------- commands

    /** Hides or shows a player's gear - and saves the choice. */
    void set(Player player, boolean hidden) {
        // The hider changes at once on this thread and the save is only queued, so the display
        // never waits for storage.
        hider.setHidden(player.getUniqueId(), hidden);
        store.write(player.getUniqueId(), player.getName(), hidden);
    }

    /** The one status text - used by the commands AND the placeholder. */
    String status(Player player) {
        Hider.Wearer w = hider.wearer(player.getUniqueId());
        Settings s = settings;
        // A player who is untracked or does not want the gear hidden always reads as visible.
        if (w == null || !w.wantsHidden) {
            return s.statusVisible;
        }
        // A running PvP reveal shows as revealed until revealUntil passes.
        if (w.revealUntil > System.currentTimeMillis()) {
            return s.statusRevealed;
        }
        // Otherwise allowed decides between hidden and visible, so a player who wants the gear
        // hidden can still read as visible.
        return hider.allowed(player, s) ? s.statusHidden : s.statusVisible;
    }

    /** Plays a feedback cue - only the sender of the command hears it. */
    void cue(CommandSender sender, String which) {
        // Consoles and other non-player senders get no sound.
        if (sender instanceof Player p) {
            settings.sounds.play(p, which);
        }
    }

    // ------------------------------------------------------------------- permission + commands

    /** Empty node = allowed. */
    boolean has(CommandSender sender, String node) {
        // A null or empty node lets everyone through, so a blank permission in the config opens
        // the command to all.
        return node == null || node.isEmpty() || sender.hasPermission(node);
    }

    /** The check every command goes through: message plus the "denied" feedback sound. */
    boolean require(CommandSender sender, String node) {
        if (has(sender, node)) {
            return true;
        }
        message(sender, "no-permission");
        cue(sender, "deny");
        return false;
    }

    private void bind(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        // A command missing from plugin.yml is logged and skipped; start carries on and the other
        // command is still bound.
        if (command == null) {
            getLogger().severe("Command /" + name + " is missing from plugin.yml.");
            return;
        }
        command.setExecutor(executor);
        // Tab completion is attached only when the executor also implements TabCompleter, as
        // AdminCommand does.
        if (executor instanceof TabCompleter tab) {
            command.setTabCompleter(tab);
        }
    }

    /** Names the server-wide /togglearmor owner, if it isn't this plugin. */
    private void warnAboutStolenCommand() {
        PluginCommand owned = getServer().getPluginCommand("togglearmor");
        // Nothing is reported when no command holds the name or owns says it belongs to this
        // plugin.
        if (owned == null || owns(owned)) {
            return;
        }
        getLogger().warning("/togglearmor belongs to "
                + owned.getPlugin().getName() + " on this server - it registered the same command "
                + "and loaded first. Use /hidearmor, /armortoggle or /skarmortoggle:togglearmor, "
                + "which always reach this plugin.");
    }
}
