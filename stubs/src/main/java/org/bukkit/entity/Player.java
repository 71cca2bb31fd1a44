/*
 * Stand-in for a player and their client: permissions, worn armor, what they are sent (printed),
 * and the armor their client shows of each other player as it was last sent to it.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends Entity implements CommandSender, OfflinePlayer {
    private static final List<EquipmentSlot> ARMOR =
            List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);

    private final Server server;
    private final PlayerInventory inventory = new PlayerInventory();
    /** Nodes set on this player; any other takes its plugin.yml default, else operators only. */
    public final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    public volatile boolean op, online;
    /** What this client was last sent of other players' armor, by their id; other slots show as worn. */
    public final Map<UUID, Map<EquipmentSlot, ItemStack>> sent = new ConcurrentHashMap<>();

    public Player(Server server, String name, World world) {
        super(idOf(name), name, world);
        this.server = server;
    }

    /** The id an offline-mode server gives a name, the same at every start. */
    public static UUID idOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    public boolean isOnline() {
        return online;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        if (set != null) {
            return set;
        }
        String def = server.getPluginManager().permissionDefault(node);
        return def == null ? op : switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    /** The stand-in hides no player from another. */
    public boolean canSee(Player other) {
        return true;
    }

    /** Online players in the same world track each other. */
    public Set<Player> getTrackedBy() {
        Set<Player> out = new HashSet<>();
        for (Player other : server.getOnlinePlayers()) {
            if (other != this && other.getWorld() == getWorld()) {
                out.add(other);
            }
        }
        return out;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + getName() + "] chat: " + message);
    }

    public void playSound(Entity at, String sound, float volume, float pitch) {
        server.print("[" + getName() + "] sound: " + sound + " volume " + volume + " pitch " + pitch);
    }

    public void sendEquipmentChange(Entity target, Map<EquipmentSlot, ItemStack> items) {
        sent.computeIfAbsent(target.getUniqueId(), id -> new ConcurrentHashMap<>()).putAll(items);
        server.print("[" + getName() + "] sees " + target.getName() + ":" + describe(items));
    }

    /** What this client shows the target wearing, in all four slots. */
    public String sees(Player target) {
        Map<EquipmentSlot, ItemStack> shown = new EnumMap<>(EquipmentSlot.class);
        Map<EquipmentSlot, ItemStack> sentHere = sent.getOrDefault(target.getUniqueId(), Map.of());
        for (EquipmentSlot slot : ARMOR) {
            shown.put(slot, sentHere.getOrDefault(slot, target.inventory.getItem(slot)));
        }
        return "[" + getName() + "] sees " + target.getName() + ":" + describe(shown);
    }

    private static String describe(Map<EquipmentSlot, ItemStack> items) {
        StringBuilder out = new StringBuilder();
        for (EquipmentSlot slot : ARMOR) {
            if (items.containsKey(slot)) {
                ItemStack item = items.get(slot);
                out.append(' ').append(slot.name().toLowerCase(Locale.ROOT)).append('=')
                        .append(item == null ? Material.AIR : item.getType());
            }
        }
        return out.toString();
    }

    public Spigot spigot() {
        return new Spigot();
    }

    /** The chat components a player is sent. */
    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            server.print("[" + getName() + "] " + (type == ChatMessageType.ACTION_BAR ? "action bar: " : "chat: ")
                    + BaseComponent.toLegacyText(components));
        }
    }
}
