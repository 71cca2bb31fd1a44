/*
 * Runs the admin command. The admin permission is checked first. Reload then re-reads the config
 * and reports the slot count and the reveal time in seconds. Hide, show and status act on one
 * named online player, and hide and show go through the plugin's set, so the change is also saved.
 * Tab completion offers subcommand names first, then player names for every subcommand except
 * reload.
 */
package net.beltaza.armortoggle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.armortoggle.lib.platform.Players;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** {@code /skarmortoggle reload|hide|show|status ...} - the plugin's management commands. */
final class AdminCommand implements TabExecutor {

    private static final List<String> SUBS = List.of("reload", "hide", "show", "status");

    private final ArmorTogglePlugin plugin;

    AdminCommand(ArmorTogglePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The admin node guards every subcommand, reload included. require has already sent the
        // denial, so returning true keeps Bukkit from printing its own usage line.
        if (!plugin.require(sender, plugin.settings().permAdmin)) {
            return true;
        }
        if (args.length == 0) {
            plugin.message(sender, "admin-usage", Map.of("label", label));
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        // Reload takes no player argument, so it is handled before the argument-count check below.
        if (sub.equals("reload")) {
            plugin.reload();
            Settings s = plugin.settings();
            plugin.message(sender, "reloaded",
                    Map.of("slots", String.valueOf(s.slots.size()),
                            "seconds", trim(s.revealMillis / 1000.0)));
            return true;
        }

        // An unknown subcommand, or hide, show or status without a name, falls back to the usage
        // message.
        if (!SUBS.contains(sub) || args.length < 2) {
            plugin.message(sender, "admin-usage", Map.of("label", label));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[1]);
        // A player who is online but has no wearer record in the hider is also reported as not
        // online, so set and status never run for an untracked player.
        if (target == null || plugin.hider().wearer(target.getUniqueId()) == null) {
            plugin.message(sender, "not-online", Map.of("player", args[1]));
            return true;
        }

        switch (sub) {
            case "hide", "show" -> {
                boolean hide = sub.equals("hide");
                plugin.set(target, hide);
                plugin.message(sender, hide ? "hidden-other" : "shown-other",
                        Map.of("player", target.getName(), "status", plugin.status(target)));
            }
            case "status" -> plugin.message(sender, "status-other",
                    Map.of("player", target.getName(), "status", plugin.status(target)));
            default -> plugin.message(sender, "admin-usage", Map.of("label", label));
        }
        return true;
    }

    /**
     * Drops a zero fraction: 3000 ms gives 3.0 and prints 3, while 2500 ms gives 2.5 and prints
     * 2.5.
     */
    private static String trim(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Uses has rather than require, so a tab press without the node stays silent, with no
        // message and no sound.
        if (!plugin.has(sender, plugin.settings().permAdmin)) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            for (String sub : SUBS) {
                if (sub.startsWith(prefix)) {
                    out.add(sub);
                }
            }
        } else if (args.length == 2 && !args[0].equalsIgnoreCase("reload")) {
            // The second word is completed for any first word except reload, even one that is not
            // a known subcommand.
            out.addAll(Players.visibleNames(sender, args[1]));
        }
        return out;
    }
}
