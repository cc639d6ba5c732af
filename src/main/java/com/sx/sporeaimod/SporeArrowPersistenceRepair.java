package com.sx.sporeaimod;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Replaces a missing or empty projectile stack with a plain arrow.
 */
public final class SporeArrowPersistenceRepair {
    private SporeArrowPersistenceRepair() {}

    public static ItemStack normalizeProjectileStack(ItemStack projectileStack) {
        return projectileStack != null && !projectileStack.isEmpty()
                ? projectileStack
                : new ItemStack(Items.ARROW);
    }
}
