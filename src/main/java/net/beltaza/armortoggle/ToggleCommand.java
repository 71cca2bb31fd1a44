/*
 * Handles the armor toggle command for players. It checks the use permission and looks up the
 * player's Hider state. It then maps the first argument to the wanted choice, saves a real change
 * through the plugin and sends a message and sound cue. Tab completion offers the three keywords
 * that match what has been typed.
 */
package net.beltaza.armortoggle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** {@code [hide|show|status]} - toggles whether other players see the sender's armor. */
final class ToggleCommand implements TabExecutor {

    private static final List<String> WORDS = List.of("hide", "show", "status");

    private final ArmorTogglePlugin plugin;

    ToggleCommand(final ArmorTogglePlugin plugin) {
        this.plugin = plugin;
    }

    public boolean onCommand(final CommandSender sender, final Command cmd, final String label, final String[] args) {
        // Senders that are not players get a message and no state change.
        if (!(sender instanceof Player player)) { this.plugin.message(sender, "players-only"); return true; }
        if (!this.plugin.require(sender, this.plugin.settings().permUse)) return true;

        final Hider.Wearer wearer = this.plugin.hider().wearer(player.getUniqueId());
        // A player without a Hider entry yet has no choice to toggle.
        if (wearer == null) { this.plugin.message(sender, "not-ready"); return true; }

        // no argument flips the current choice
        final boolean want;
        // Matching ignores case. "off" and "invisible" also mean hide, while "on" and "visible"
        // also mean show.
        switch (args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT)) {
            case "" -> want = !wearer.wantsHidden;
            case "hide", "off", "invisible" -> want = true;
            case "show", "on", "visible" -> want = false;
            case "status" -> {
                this.plugin.message(sender, "status", Map.of("status", this.plugin.status(player)));
                return true;
            }
            default -> { this.plugin.message(sender, "usage", Map.of("label", label)); return true; }
        }

        // Asking for the current state changes nothing; the player gets a deny cue instead.
        if (want == wearer.wantsHidden) {
            this.plugin.message(sender, want ? "already-hidden" : "already-shown");
            this.plugin.cue(sender, "deny");
            return true;
        }

        this.plugin.set(player, want);
        this.plugin.message(sender, want ? "hidden" : "shown");
        this.plugin.cue(sender, want ? "toggle-on" : "toggle-off");

        // The choice is saved, but hiding has no effect in a disabled world or without permission
        if (want && !this.plugin.hider().allowed(player, this.plugin.settings()))
            this.plugin.message(sender, "disabled-world", Map.of("world", player.getWorld().getName()));
        return true;
    }

    /** Completes the first argument only. */
    public List<String> onTabComplete(final CommandSender sender, final Command cmd, final String label, final String[] args) {
        // Only the first argument is completed, and only for senders holding the use permission.
        // Matching is by prefix, so "s" offers show and status.
        if (args.length != 1 || !this.plugin.has(sender, this.plugin.settings().permUse)) return List.of();

        final String typed = args[0].toLowerCase(Locale.ROOT);
        final List<String> out = new ArrayList<>();
        for (final String word : ToggleCommand.WORDS)
            if (word.startsWith(typed)) out.add(word);
        return out;
    }
}
