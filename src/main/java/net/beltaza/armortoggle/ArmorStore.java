/*
 * Keeps each player's hidden choice in storage under one namespace, keyed by UUID, with the name
 * saved alongside. Writes and callback reads queue on one thread, so they run in submit order, and
 * a read sees every write queued before it. readNow is the only call that touches storage on the
 * caller's thread. shutdown must come last, because the executor refuses tasks after it.
 */
package net.beltaza.armortoggle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.beltaza.armortoggle.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * Saves whether a player keeps their gear hidden.
 *
 * <p>Thread model: reads for joined players and all writes run on one single writer thread, so
 * they never race on the storage.</p>
 */
final class ArmorStore {

    private static final String NS = "armortoggle";

    private final Plugin plugin;
    private final Storage storage;

    private final ExecutorService writer =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "SKArmorToggle-Save"));

    ArmorStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /** The saved choice, read on the calling thread - {@code null} if none or unreadable. */
    Boolean readNow(UUID id) {
        try {
            // A missing hidden key gives null, meaning never chosen. Any other text parses as true
            // only for "true", ignoring case.
            String raw = storage.read(NS, id.toString()).get("hidden");
            return raw == null ? null : Boolean.parseBoolean(raw);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not read the armor switch of " + id, e);
            return null;
        }
    }

    /** The saved choice, read off-thread and handed back on the writer thread. */
    void read(UUID id, Consumer<Boolean> back) {
        // The callback runs on the writer thread, so a caller that touches players must move it
        // onto a server thread itself.
        writer.execute(() -> back.accept(readNow(id)));
    }

    void write(UUID id, String name, boolean hidden) {
        Map<String, String> values = Map.of(
                "hidden", String.valueOf(hidden),
                "name", name
        );
        writer.execute(() -> {
            try {
                storage.write(NS, id.toString(), values);
                // Flushing after every write stores each choice right away, not only at shutdown.
                storage.flush();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Could not save the armor switch of " + name, e);
            }
        });
    }

    /** Drains the write queue, then flushes and closes the storage. */
    void shutdown() {
        writer.shutdown();
        try {
            // Waits up to ten seconds for queued saves. On timeout it only warns, then still
            // flushes and closes.
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Saving the armor switches did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the flush and close below still run.
            Thread.currentThread().interrupt();
        }
        try {
            storage.flush();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not flush the armor switches", e);
        }
        storage.close();
    }
}
