/* Stand-in for a player's inventory: only what they wear; an empty slot holds null. */
package org.bukkit.inventory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayerInventory {
    private final Map<EquipmentSlot, ItemStack> worn = new ConcurrentHashMap<>();

    public ItemStack getItem(EquipmentSlot slot) {
        return worn.get(slot);
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (item == null) {
            worn.remove(slot);
        } else {
            worn.put(slot, item);
        }
    }
}
