/*
 * Reads the plugin's YAML configuration once into immutable fields. Missing keys fall back to
 * defaults, and invalid entries are logged as warnings and dropped. Numeric values are clamped and
 * converted into the units Hider uses: milliseconds for reveals and ticks for the sweep.
 */
package net.beltaza.armortoggle;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import net.beltaza.armortoggle.lib.sound.Sounds;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.EquipmentSlot;

/** Configuration values read from the plugin's YAML configuration. */
final class Settings {

    final boolean defaultHidden;
    /**
     * Never empty: an empty or fully invalid list falls back to all four armor slots.
     */
    final Set<EquipmentSlot> slots;
    final Set<Material> alwaysVisible;
    final Set<String> disabledWorlds;

    final boolean pvpEnabled;
    /** 0 disables the feature entirely. */
    final long revealMillis;
    final boolean revealVictim, revealAttacker;
    /** 0 disables the sweep. */
    final int safetyNetTicks;

    /** Permission nodes, trimmed; an empty use permission is not checked. */
    final String permUse, permAdmin;

    final String statusHidden, statusVisible, statusRevealed;
    final Sounds sounds;

    Settings(final YamlConfiguration c, final Logger log) {
        this.defaultHidden = c.getBoolean("hide.default-hidden", false);

        final EnumSet<EquipmentSlot> slots = EnumSet.noneOf(EquipmentSlot.class);
        for (final String entry : c.getStringList("hide.slots")) {
            final EquipmentSlot slot = Settings.slot(entry);
            if (slot != null) slots.add(slot);
            else log.warning("hide.slots: '" + entry + "' is not a slot - use helmet, chestplate, leggings or boots.");
        }
        if (slots.isEmpty()) {
            log.warning("hide.slots is empty - hiding all four armor slots.");
            slots.addAll(Settings.ARMOR_SLOTS);
        }
        this.slots = Collections.unmodifiableSet(slots);

        final Set<Material> always = new HashSet<>();
        for (final String entry : c.getStringList("hide.always-visible")) {
            // Names are trimmed before lookup. Unknown names are warned about and left out, so
            // they never stay visible.
            final Material material = Material.matchMaterial(entry.trim());
            if (material != null) always.add(material);
            else log.warning("hide.always-visible: '" + entry + "' is not a material on this server version.");
        }
        this.alwaysVisible = Collections.unmodifiableSet(always);

        final Set<String> worlds = new HashSet<>();
        for (final String entry : c.getStringList("hide.disabled-worlds"))
            if (!entry.isBlank()) worlds.add(entry.trim().toLowerCase(Locale.ROOT));
        this.disabledWorlds = Collections.unmodifiableSet(worlds);

        this.pvpEnabled = c.getBoolean("pvp.enabled", true);
        // Clamped to between 0 and 3600 seconds, then converted to milliseconds: 2.5 gives 2500,
        // -1 gives 0, and 7200 gives 3600000.
        this.revealMillis = (long) (Math.max(0D, Math.min(3600D, c.getDouble("pvp.reveal-seconds", 10D))) * 1000D);
        this.revealVictim = c.getBoolean("pvp.reveal-victim", true);
        this.revealAttacker = c.getBoolean("pvp.reveal-attacker", true);

        // Seconds are converted to ticks at 20 per second, so 10 gives 200. A negative value gives
        // 0, which turns the sweep off.
        this.safetyNetTicks = Math.max(0, c.getInt("refresh.safety-net-seconds", 10)) * 20;

        // A missing or null value becomes an empty string, so the use permission is not checked.
        this.permUse = Settings.trimmed(c.getString("permissions.use", "skarmortoggle.use"));
        this.permAdmin = Settings.trimmed(c.getString("permissions.admin", "skarmortoggle.admin"));

        this.statusHidden = c.getString("status.hidden", "&cHIDDEN");
        this.statusVisible = c.getString("status.visible", "&aVISIBLE");
        this.statusRevealed = c.getString("status.revealed", "&eVISIBLE (combat)");

        this.sounds = new Sounds(c.getConfigurationSection("sounds"));
    }

    /** Accepts armor piece names and common synonyms as well as Bukkit's slot names; null if none match. */
    static EquipmentSlot slot(final String name) {
        // Matching ignores case and surrounding spaces, so " Elytra" maps to CHEST.
        return switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "head", "helmet", "hat" -> EquipmentSlot.HEAD;
            case "chest", "chestplate", "elytra" -> EquipmentSlot.CHEST;
            case "legs", "leggings", "pants" -> EquipmentSlot.LEGS;
            case "feet", "boots", "shoes" -> EquipmentSlot.FEET;
            default -> null;
        };
    }

    /** The four armor slots, head to feet. */
    static final List<EquipmentSlot> ARMOR_SLOTS = List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);

    private static String trimmed(final String s) {
        return s == null ? "" : s.trim();
    }
}
