/* Chat text: '&' colour codes, {key} placeholders, and the action bar. */
package net.beltaza.armortoggle.lib.text;

import java.util.Map;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

public final class Text {

    private Text() {
    }

    /** '&' colour codes to colours. */
    public static String chat(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /** Fills each {key} with its value. */
    public static String apply(String text, Map<String, String> placeholders) {
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return text;
    }

    /** Shows the coloured text in the player's action bar. */
    public static void actionBar(Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(chat(text)));
    }
}
