/*
 * Static entry points the farming behavior uses to reach a mind's expandable inventory. Each
 * method rejects null arguments with a NullPointerException, then forwards to the matching
 * "unlocked" operation on the inventory, so farming code reaches those slots only through this
 * class.
 */
package com.sx.sporeaimod.behavior;

import com.sx.sporeaimod.inventory.MindGirlExpandableInventory;

import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public final class MindFarmInventory {
    private MindFarmInventory() {}

    /**
     * The slot comes straight from findUnlocked and can be handed to consumeOne to spend one item
     * from it.
     */
    public static int findSeed(MindGirlExpandableInventory inventory, Predicate<ItemStack> eligible) {
        Objects.requireNonNull(inventory);
        Objects.requireNonNull(eligible);
        return inventory.findUnlocked(eligible);
    }

    public static boolean consumeOne(MindGirlExpandableInventory inventory, int slot) {
        Objects.requireNonNull(inventory);
        return inventory.consumeOneUnlocked(slot);
    }

    public static ItemStack insert(MindGirlExpandableInventory inventory, ItemStack offered) {
        Objects.requireNonNull(inventory);
        Objects.requireNonNull(offered);
        return inventory.insertUnlocked(offered);
    }

    public static boolean hasCapacity(MindGirlExpandableInventory inventory) {
        Objects.requireNonNull(inventory);
        return inventory.hasUnlockedCapacity();
    }
}
