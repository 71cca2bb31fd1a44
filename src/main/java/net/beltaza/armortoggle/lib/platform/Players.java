/* Helpers over the online players. */
package net.beltaza.armortoggle.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Players {

    private Players() {
    }

    /** Runs the action for every online player, at once, on the calling thread. */
    public static void each(Plugin plugin, Consumer<Player> action) {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            action.accept(player);
        }
    }

    /**
     * Online names starting with the prefix, ignoring case; a player sender gets only those they
     * can see.
     */
    public static List<String> visibleNames(CommandSender sender, String prefix) {
        List<String> out = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().regionMatches(true, 0, prefix, 0, prefix.length())
                    && (!(sender instanceof Player viewer) || viewer.canSee(player))) {
                out.add(player.getName());
            }
        }
        return out;
    }
}
