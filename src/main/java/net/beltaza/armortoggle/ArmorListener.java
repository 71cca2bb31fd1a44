/*
 * Turns server events into calls on the plugin and its hider. An allowed pre-login loads the saved
 * choice, a join applies it, and a quit drops the player. Respawns, world changes, teleports and
 * game mode changes each call bump on the hider. Hits between two different players call reveal
 * for the victim, the attacker or both, for the configured time.
 */
package net.beltaza.armortoggle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Forwards logins, joins, quits, respawns, world changes, teleports, game mode changes and
 * PvP hits to the plugin and its hider.
 */
final class ArmorListener implements Listener {

    private final ArmorTogglePlugin plugin;

    ArmorListener(ArmorTogglePlugin plugin) {
        this.plugin = plugin;
    }

    /** Loads the saved choice while the player is still connecting. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // MONITOR sees the final login result, so storage is read only for logins that no plugin
        // refused. This event runs off the main thread, so the blocking read does not stall ticks.
        if (event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            plugin.prelogin(event.getUniqueId());
        }
    }

    /**
     * LOWEST runs this before join handlers at higher priorities, so the hider already knows the
     * player when they run.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        plugin.join(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        plugin.hider().quit(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        plugin.hider().bump(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(PlayerChangedWorldEvent event) {
        plugin.hider().bump(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // With ignoreCancelled, a teleport that another plugin cancelled causes no bump; the game
        // mode handler below works the same way.
        plugin.hider().bump(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameMode(PlayerGameModeChangeEvent event) {
        plugin.hider().bump(event.getPlayer().getUniqueId());
    }

    /** A hit between two different players briefly reveals the victim's and/or the attacker's gear. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        Settings settings = plugin.settings();
        // A reveal time of zero or less turns the reveal off, just as the PvP switch does.
        if (!settings.pvpEnabled || settings.revealMillis <= 0L) {
            return;
        }
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        Player attacker = attacker(event.getDamager());
        // Hitting yourself, for example with your own arrow, reveals nothing.
        if (attacker == null || attacker.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }
        if (settings.revealVictim) {
            plugin.hider().reveal(victim.getUniqueId(), settings.revealMillis);
        }
        if (settings.revealAttacker) {
            plugin.hider().reveal(attacker.getUniqueId(), settings.revealMillis);
        }
    }

    /** The player behind a direct attack, projectile or primed TNT - {@code null} otherwise. */
    static Player attacker(Entity damager) {
        // Only these three damager kinds lead back to a player. A projectile from a mob or
        // dispenser, or TNT without a player source, returns null, and the hit is ignored.
        if (damager instanceof Player p) {
            return p;
        }
        if (damager instanceof Projectile proj) {
            return proj.getShooter() instanceof Player p ? p : null;
        }
        if (damager instanceof TNTPrimed tnt) {
            return tnt.getSource() instanceof Player p ? p : null;
        }
        return null;
    }
}
