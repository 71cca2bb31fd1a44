/*
 * The feedback sounds of the 'sounds' section: each cue a sound name, volume and pitch, played to
 * one player. A missing section, cue or sound name is silent.
 */
package net.beltaza.armortoggle.lib.sound;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class Sounds {

    private final ConfigurationSection section;

    public Sounds(ConfigurationSection section) {
        this.section = section;
    }

    /** Spielt den Klang {@code which} nur fuer diesen Spieler. */
    public void play(Player player, String which) {
        ConfigurationSection cue = section == null ? null : section.getConfigurationSection(which);
        String sound = cue == null ? "" : cue.getString("sound", "");
        if (sound.isBlank()) {
            return;
        }
        player.playSound(player, sound, (float) cue.getDouble("volume", 1D), (float) cue.getDouble("pitch", 1D));
    }
}
