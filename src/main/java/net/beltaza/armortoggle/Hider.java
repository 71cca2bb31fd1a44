/*
 * Keeps per-player state for players who want their worn armor hidden from others, and sends each
 * viewer fake equipment (air) in place of it. Each tick picks the wearers that may need packets
 * and runs check on them, either inline or queued on the wearer's entity scheduler under Folia.
 * check decides whether the wearer counts as hidden right now, then either sends the air payload
 * to tracking viewers or sends the real armor back. Per-viewer epochs, the resetSent and
 * reloadPending flags, and a periodic sweep all force payloads to be sent again. restoreAll undoes
 * every override and forgets all wearers.
 */
package net.beltaza.armortoggle;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.beltaza.armortoggle.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Makes worn armor invisible to other players by re-sending its equipment directly. */
final class Hider {

    /** No armor in a slot - what an empty slot truly looks like. */
    private static final ItemStack AIR = new ItemStack(Material.AIR);

    /**
     * Source of the current Settings and of action-bar messages.
     */
    private final ArmorTogglePlugin plugin;

    /** Per-player state. */
    static final class Wearer {
        final UUID id;
        final Player player;
        /**
         * The player's saved choice; volatile so a change made on another thread is seen by the
         * thread running check.
         */
        volatile boolean wantsHidden;
        /**
         * Wall-clock milliseconds until which a combat reveal keeps the armor showing; 0 means no
         * reveal.
         */
        volatile long revealUntil;
        /**
         * resetSent makes the next check resend to every viewer; reloadPending makes it restore
         * the real armor before hiding under new settings.
         */
        volatile boolean resetSent, reloadPending;
        /**
         * True while a check is queued on the Folia entity scheduler, so at most one is pending
         * per wearer.
         */
        final AtomicBoolean queued = new AtomicBoolean();
        /** Viewers that were sent the hidden payload, and the epoch they had when it was sent. */
        final Map<UUID, Integer> sent = new HashMap<>();
        /** A private snapshot of our armor - never a reference to the live inventory. */
        ItemStack[] last;
        /**
         * overriding is true from the first fake send until the real armor is restored;
         * noticedReveal limits the action bar to once per reveal.
         */
        boolean overriding, noticedReveal;

        Wearer(Player player, boolean wantsHidden) {
            this.id = player.getUniqueId();
            this.player = player;
            this.wantsHidden = wantsHidden;
        }
    }

    /**
     * check compares by identity, so a Wearer replaced by a later join or removed by quit stops
     * being processed.
     */
    private final Map<UUID, Wearer> wearers = new ConcurrentHashMap<>();

    /** Per viewer; bumping it makes every hidden wearer re-send their payload to that viewer. */
    private final Map<UUID, Integer> epochs = new ConcurrentHashMap<>();

    /** Ticks since the last safety-net sweep. */
    private int ticksSinceNet;

    /**
     * Counts equipment changes actually sent, including those sent later from a viewer's
     * scheduler.
     */
    final AtomicLong packets = new AtomicLong();

    Hider(final ArmorTogglePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Replaces any existing Wearer for the same player, which turns stale queued checks into
     * no-ops.
     */
    void join(final Player player, final boolean wantsHidden) {
        final Wearer wearer = new Wearer(player, wantsHidden);
        this.wearers.put(wearer.id, wearer);
        this.bump(wearer.id); // the new player must be sent every hidden wearer's payload
    }

    /**
     * The epoch is dropped as well, so a returning viewer starts over from the default of 0.
     */
    void quit(final UUID player) {
        this.wearers.remove(player);
        this.epochs.remove(player);
    }

    Wearer wearer(final UUID player) {
        return this.wearers.get(player);
    }

    /**
     * Only records the choice; nothing is sent until the next check. Returns false for a player
     * that has not joined.
     */
    boolean setHidden(final UUID player, final boolean hidden) {
        final Wearer wearer = this.wearers.get(player);
        if (wearer == null) return false;
        wearer.wantsHidden = hidden;
        if (!hidden) wearer.revealUntil = 0L; // choosing to show ends any pending combat reveal
        return true;
    }

    /**
     * Reveals only extend. With revealUntil already at now+8000 and millis 5000, until is
     * now+5000, which is smaller, so nothing changes.
     */
    void reveal(final UUID player, final long millis) {
        final Wearer wearer = this.wearers.get(player);
        // A reveal only ever has something to do when the player means to be hidden.
        if (wearer == null || millis <= 0L || !wearer.wantsHidden) return;
        final long until = System.currentTimeMillis() + millis;
        if (until > wearer.revealUntil) wearer.revealUntil = until;
    }

    /**
     * merge stores 1 on the first call and adds 1 after that, so every wearer's stored epoch for
     * this viewer stops matching and their next check resends.
     */
    void bump(final UUID player) {
        this.epochs.merge(player, 1, Integer::sum);
        final Wearer wearer = this.wearers.get(player);
        if (wearer != null) wearer.resetSent = true;
    }

    void reloaded() {
        for (final Wearer wearer : this.wearers.values()) wearer.reloadPending = true;
    }

    /** Checks every wearer that may need packets; on Folia each check runs on the wearer's entity scheduler, one queued at a time. */
    void tick() {
        final Settings s = this.plugin.settings();

        // With safetyNetTicks at 200, every 200th call flags all wearers so their next check
        // resends to every viewer.
        if (s.safetyNetTicks > 0 && ++this.ticksSinceNet >= s.safetyNetTicks) {
            this.ticksSinceNet = 0;
            for (final Wearer wearer : this.wearers.values()) wearer.resetSent = true;
        }

        final boolean entity = Scheduler.folia();
        for (final Wearer wearer : this.wearers.values()) {
            // Skipped only when there is nothing to do: not hidden, no reload or reset pending,
            // and no fake armor outstanding.
            if (!wearer.wantsHidden && !wearer.reloadPending && !wearer.resetSent && !wearer.overriding) continue;
            if (!entity) {
                this.check(wearer);
                continue;
            }

            // If a check is already queued, nothing is added. The task clears the flag before
            // checking, so a change made during the check can queue another.
            if (!wearer.queued.compareAndSet(false, true)) continue;
            Scheduler.atEntity(this.plugin, wearer.player, () -> {
                wearer.queued.set(false);
                this.check(wearer);
            });
        }
    }

    void check(final Wearer wearer) {
        final Player player = wearer.player;
        // Ignores wearers that went offline or were replaced since the check was queued.
        if (!player.isOnline() || this.wearers.get(wearer.id) != wearer) return;
        final Settings s = this.plugin.settings();
        final long now = System.currentTimeMillis();

        // Hidden when the player wants it and is allowed to, unless a combat reveal is still running.
        final boolean enabled = wearer.wantsHidden && this.allowed(player, s);
        // Example: wantsHidden true, allowed true, revealUntil = now+3000 gives enabled and
        // revealed, so hidden is false and the real armor is restored.
        final boolean revealed = enabled && wearer.revealUntil > now;
        final boolean hidden = enabled && !revealed;

        // A reset sends the payload to every viewer again; who was sent it is kept, so a restore
        // in this same check still reaches them.
        final boolean reset = wearer.resetSent;
        if (reset) wearer.resetSent = false;

        // Nothing fake is outstanding and no reload is due, so no armor work is needed; only the
        // reveal notice is updated.
        if (!hidden && !wearer.overriding && !wearer.reloadPending) {
            this.notice(wearer, revealed, now);
            return;
        }

        final ItemStack[] worn = armor(player);
        // same returns false while last is null, so the first check counts as changed and every
        // viewer is sent the payload.
        final boolean changed = !same(wearer.last, worn); // different armor?

        if (changed) wearer.last = copies(worn);

        // After a reload, show the real armor in all four slots before hiding again under the new settings.
        if (wearer.reloadPending) {
            wearer.reloadPending = false;

            if (wearer.overriding) {
                // All four slots are restored, because the old settings may have hidden slots that
                // the new ones no longer include.
                final Map<EquipmentSlot, ItemStack> restore = realPayload(worn, Settings.ARMOR_SLOTS);
                for (final Player viewer : trackers(player))
                    if (wearer.sent.containsKey(viewer.getUniqueId()))
                        this.send(viewer, player, restore);
                // With sent cleared, the hidden branch below sends the new payload to every
                // viewer.
                wearer.sent.clear();
                wearer.overriding = false;
            }
        }

        if (hidden) {
            final Map<EquipmentSlot, ItemStack> fake = hiddenPayload(worn, s);
            final Set<UUID> live = new HashSet<>();
            for (final Player viewer : trackers(player)) {
                final UUID id = viewer.getUniqueId();
                if (id.equals(wearer.id)) continue; // the wearer always sees their own armor
                live.add(id);

                // Send when the armor changed, a reset is due, the viewer was never sent it, or the
                // viewer's epoch moved on.
                final int epoch = this.epochs.getOrDefault(id, 0);
                final Integer sent = wearer.sent.get(id);
                if (changed || reset || sent == null || sent != epoch) {
                    // The epoch is recorded even for an empty payload, so this viewer is not
                    // reconsidered until the armor or the epoch changes.
                    if (!fake.isEmpty()) this.send(viewer, player, fake);
                    wearer.sent.put(id, epoch);
                }
            }
            wearer.sent.keySet().retainAll(live); // forget people who've left
            wearer.overriding = true;

        } else if (wearer.overriding) {
            // no longer hidden: send the real armor back to everyone who was sent the fake one
            final Map<EquipmentSlot, ItemStack> restore = realPayload(worn, s.slots);
            for (final Player viewer : trackers(player))
                if (wearer.sent.containsKey(viewer.getUniqueId()))
                    this.send(viewer, player, restore);
            wearer.sent.clear();
            wearer.overriding = false;
        }

        this.notice(wearer, revealed, now);
    }

    /** Tell the wearer, once per reveal, that their armor is briefly showing. */
    private void notice(final Wearer wearer, final boolean revealed, final long now) {
        if (revealed && !wearer.noticedReveal) {
            wearer.noticedReveal = true;
            // Rounds up to whole seconds, with a minimum of 1: 2500 ms left gives (2500 + 999) /
            // 1000 = 3.
            final long seconds = Math.max(1L, (wearer.revealUntil - now + 999L) / 1000L);
            this.plugin.actionBar(wearer.player, "revealed", Map.of("seconds", String.valueOf(seconds)));
        } else if (!revealed) {
            wearer.noticedReveal = false;
        }
    }

    /** Send every viewer the real armor again and forget all wearers. */
    void restoreAll() {
        // A failure for one wearer is logged at fine level and skipped, so the others are still
        // restored.
        for (final Wearer wearer : this.wearers.values()) {
            try {
                if (!wearer.overriding || !wearer.player.isOnline()) continue;
                final Map<EquipmentSlot, ItemStack> restore = realPayload(armor(wearer.player), Settings.ARMOR_SLOTS);
                // Sends directly on the calling thread and only to viewers that are still online;
                // the key set is copied before iterating.
                for (final UUID viewer : List.copyOf(wearer.sent.keySet())) {
                    final Player player = Bukkit.getPlayer(viewer);
                    if (player != null) {
                        player.sendEquipmentChange(wearer.player, restore);
                        this.packets.incrementAndGet();
                    }
                }
            } catch (final RuntimeException e) {
                this.plugin.getLogger().fine("Could not restore the armor of " + wearer.player.getName() + ": " + e);
            }
        }
        this.wearers.clear();
    }

    // Helpers ============================================================================================================================

    boolean allowed(final Player player, final Settings s) {
        // An empty use permission is not checked. The world name is lowercased to match the
        // lowercased names stored in Settings.
        if (!s.permUse.isEmpty() && !player.hasPermission(s.permUse)) return false;
        return s.disabledWorlds.isEmpty() || !s.disabledWorlds.contains(player.getWorld().getName().toLowerCase(Locale.ROOT));
    }

    private static Set<Player> trackers(final Player player) {
        final Set<Player> set = player.getTrackedBy();
        // A null tracker set is treated as having no viewers.
        return set == null ? Set.of() : set;
    }

    /** Our real armor view, first to last (helmet, chestplate, leggings, boots). */
    static ItemStack[] armor(final Player player) {
        // Index i holds the item in ARMOR_SLOTS.get(i); entries may be null or air.
        final PlayerInventory inv = player.getInventory();
        final ItemStack[] out = new ItemStack[4];
        for (int i = 0; i < 4; i++) out[i] = inv.getItem(Settings.ARMOR_SLOTS.get(i));
        return out;
    }

    static boolean empty(final ItemStack stack) {
        // Null, air and a non-positive amount all count as no piece.
        return stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0;
    }

    static boolean same(final ItemStack[] a, final ItemStack[] b) {
        // A missing snapshot always differs. Two empty slots match whether they hold null or air;
        // b must have four entries.
        if (a == null) return false;
        for (int i = 0; i < 4; i++) {
            final boolean ea = empty(a[i]), eb = empty(b[i]);
            if (ea != eb) return false; // one side has a piece in this slot, the other doesn't
            if (!ea && !a[i].equals(b[i])) return false;
        }
        return true;
    }

    private static ItemStack[] copies(final ItemStack[] items) {
        final ItemStack[] out = new ItemStack[items.length];
        // Empty slots are stored as null, so the snapshot never holds air stacks.
        for (int i = 0; i < items.length; i++) out[i] = empty(items[i]) ? null : items[i].clone();
        return out;
    }

    /** The fake payload: air in every slot we hide. An empty map hides nothing and costs nothing to send. */
    static Map<EquipmentSlot, ItemStack> hiddenPayload(final ItemStack[] worn, final Settings s) {
        final Map<EquipmentSlot, ItemStack> out = new EnumMap<>(EquipmentSlot.class);
        for (int i = 0; i < 4; i++) {
            final EquipmentSlot slot = Settings.ARMOR_SLOTS.get(i);
            final ItemStack item = worn[i];
            // Slots that are not configured, and slots with nothing to hide, are left out of the
            // payload.
            if (!s.slots.contains(slot) || empty(item)) continue;
            // If the chestplate's material is listed as always visible, CHEST is left out and
            // viewers keep seeing it.
            if (s.alwaysVisible.contains(item.getType())) continue;
            out.put(slot, AIR);
        }
        return out;
    }

    /** The restore payload: the player's own armor, air where there is none. */
    static Map<EquipmentSlot, ItemStack> realPayload(final ItemStack[] worn, final Collection<EquipmentSlot> slots) {
        final Map<EquipmentSlot, ItemStack> out = new EnumMap<>(EquipmentSlot.class);
        for (int i = 0; i < 4; i++) {
            final EquipmentSlot slot = Settings.ARMOR_SLOTS.get(i);
            // Worn items are cloned, so the payload does not share stacks with the inventory.
            if (slots.contains(slot)) out.put(slot, empty(worn[i]) ? AIR : worn[i].clone());
        }
        return out;
    }

    // Folia's Server#isOwnedByCurrentRegion(Entity), looked up reflectively; null where it doesn't exist.
    private static final Method OWNED = findOwned();

    /**
     * Returns null on servers that lack the method, and ownedHere then always answers false.
     */
    private static Method findOwned() {
        try { return Server.class.getMethod("isOwnedByCurrentRegion", Entity.class); }
        catch (final NoSuchMethodException e) { return null; }
    }

    /** Is this entity owned by the current region thread? */
    private static boolean ownedHere(final Entity entity) {
        // Any lookup or invoke failure answers false, which routes the send through the viewer's
        // scheduler under Folia.
        if (Hider.OWNED == null) return false;
        try { return Boolean.TRUE.equals(Hider.OWNED.invoke(Bukkit.getServer(), entity)); }
        catch (final ReflectiveOperationException | RuntimeException e) { return false; }
    }

    /**
     * Send one equipment change to the viewer. On Folia, when the viewer belongs to another region, the send is
     * scheduled on the viewer's own entity scheduler.
     */
    private void send(final Player viewer, final Player target, final Map<EquipmentSlot, ItemStack> payload) {
        if (Scheduler.folia() && !Hider.ownedHere(viewer)) {
            Scheduler.atEntity(this.plugin, viewer, () -> {
                // Both players may have left before the task runs; in that case nothing is sent
                // and nothing is counted.
                if (viewer.isOnline() && target.isOnline()) {
                    viewer.sendEquipmentChange(target, payload);
                    this.packets.incrementAndGet();
                }
            });
            return;
        }
        viewer.sendEquipmentChange(target, payload);
        this.packets.incrementAndGet();
    }
}
