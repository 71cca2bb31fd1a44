/*
 * Base for the plugin's main class. onEnable loads settings.yml into a cached ConfigFile before
 * calling the subclass's start, and onDisable hands over to stop. A start that throws is logged
 * with a hint to check settings.yml and ends in disableSelf. The message helpers read texts under
 * "messages." from that cached config, so they see edits only after reloadConfigFile replaces it.
 */
package net.beltaza.armortoggle;

import java.util.Map;

import net.beltaza.armortoggle.lib.SKModule;
import net.beltaza.armortoggle.lib.config.ConfigFile;
import net.beltaza.armortoggle.lib.platform.Startup;
import net.beltaza.armortoggle.lib.text.Text;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Grundgerüst des Plugins:
 *
 * <ul>
 *   <li>{@code config()} hält einen Cache der {@code settings.yml}, geladen beim Start -
 *       zugreifen über {@code config().yaml()}.</li>
 *   <li>{@link #message(CommandSender, String, Map)} schickt eine Meldung aus der Konfiguration,
 *       vor die automatisch das Feld {@code prefix} geschaltet wird.</li>
 *   <li>{@link #actionBar(Player, String, Map)} zeigt eine Meldung in der Action Bar.</li>
 * </ul>
 */
public abstract class ArmorToggleBase extends SKModule {

    private ConfigFile config;

    /** Startlogik der Ableitung. */
    protected abstract void start() throws Exception;

    /** Optionale Abschaltlogik der Ableitung. */
    protected void stop() {
    }

    @Override
    public final void onEnable() {
        // The config is loaded before start, so the subclass can use config() from its first line.
        config = new ConfigFile(this, "settings.yml").load(true);
        // Schlaegt der Start fehl, schaltet sich das Plugin selbst ab.
        try {
            start();
            // Startup.melde runs only when start finished without an exception.
            Startup.melde(this);
        } catch (Exception e) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/settings.yml");
            e.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    /** Liefert die gecachte {@link ConfigFile} dieses Plugins. */
    protected ConfigFile config() {
        return config;
    }

    /** Laedt die {@code settings.yml} neu - nach einem Bearbeiten von Hand. */
    protected void reloadConfigFile() {
        // Replaces the cached object; config() returns the new one from then on.
        config = new ConfigFile(this, "settings.yml").load(true);
    }

    /**
     * Schickt eine Meldung an Sender - farbig, mit vorgestelltem {@code prefix}.
     * Leere Meldung = stumm.
     */
    public void message(CommandSender target, String key, Map<String, String> placeholders) {
        // A missing key gives the empty default, which sends nothing, just like an empty text. So
        // any message can be silenced by blanking it in the config.
        String text = config.yaml().getString("messages." + key, "");
        if (text == null || text.isEmpty()) {
            return;
        }
        // The prefix is joined before placeholders are applied, so placeholders inside the prefix
        // are filled in too.
        target.sendMessage(Text.chat(Text.apply(
                config.yaml().getString("prefix", "") + text, placeholders)));
    }

    /** Wie {@link #message(CommandSender, String, Map)}, ohne Platzhalter. */
    public void message(CommandSender target, String key) {
        message(target, key, Map.of());
    }

    /** Zeigt eine Meldung in der Action Bar. Leere Meldung = stumm. @see Text#actionBar */
    public void actionBar(Player p, String key, Map<String, String> placeholders) {
        String text = config.yaml().getString("messages." + key, "");
        if (text == null || text.isEmpty()) {
            return;
        }
        // Unlike message, no prefix is added here.
        Text.actionBar(p, Text.apply(text, placeholders));
    }
}
