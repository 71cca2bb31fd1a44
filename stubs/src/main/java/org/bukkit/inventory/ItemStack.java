/* Stand-in for an item stack: one item of a type. */
package org.bukkit.inventory;

import org.bukkit.Material;

public final class ItemStack implements Cloneable {
    private final Material type;
    private final int amount;

    public ItemStack(Material type) {
        this.type = type;
        this.amount = 1;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(type);
    }

    @Override
    public boolean equals(Object other) {
        // Bukkit also compares item meta; this stub has none, so type and amount alone decide.
        return other instanceof ItemStack item && item.type == type && item.amount == amount;
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + amount;
    }
}
