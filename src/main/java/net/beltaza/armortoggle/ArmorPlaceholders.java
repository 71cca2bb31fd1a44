/*
 * Serves the skarmortoggle placeholders to PlaceholderAPI. Answers come from the hider's record
 * for an online player and from the plugin's shared status text. Offline players get an empty
 * string for every key.
 */
package net.beltaza.armortoggle;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.armortoggle.lib.text.Text;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Placeholders {@code %skarmortoggle_*%} for scoreboards and tab lists.
 *
 * <p>{@code %skarmortoggle_status%} uses the same status text as the plugin's commands.</p>
 *
 * <p>Only registered when PlaceholderAPI is installed - the class links against the
 * PlaceholderAPI API.</p>
 */
final class ArmorPlaceholders extends PlaceholderExpansion {

    private final ArmorTogglePlugin plugin;

    private ArmorPlaceholders(ArmorTogglePlugin plugin) {
        this.plugin = plugin;
    }

    /** Registers the expansion and reports whether PlaceholderAPI accepted it. */
    static boolean register(ArmorTogglePlugin plugin) {
        return new ArmorPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skarmortoggle";
    }

    @Override
    public String getAuthor() {
        return "Plugin Author";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /** Stay registered across PlaceholderAPI reloads. */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        // Placeholders can be requested for offline players. getPlayer then gives null, and the
        // instanceof test returns the empty string.
        Player player = offline == null ? null : offline.getPlayer();
        if (!(player instanceof Player p)) {
            return "";
        }

        Hider.Wearer wearer = plugin.hider().wearer(p.getUniqueId());
        // Remaining reveal time, clamped at zero. A missing wearer counts as neither hidden nor
        // revealed.
        long leftMs = wearer == null ? 0L : Math.max(0L, wearer.revealUntil - System.currentTimeMillis());
        boolean hidden = wearer != null && wearer.wantsHidden;

        return switch (params.toLowerCase(Locale.ROOT)) {
            case "status" -> Text.chat(plugin.status(p));
            // The decision itself - scoreboards can show an icon or colour from it.
            case "hidden" -> String.valueOf(hidden);
            case "visible" -> String.valueOf(!hidden);
            // A reveal counts only while the player also wants the gear hidden.
            case "revealed" -> String.valueOf(hidden && leftMs > 0L);
            // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and 1 ms
            // gives 1, so a running reveal never shows 0.
            case "reveal_left" -> String.valueOf(hidden ? (leftMs + 999L) / 1000L : 0L);
            default -> null; // null makes PlaceholderAPI leave the token untouched
        };
    }
}
