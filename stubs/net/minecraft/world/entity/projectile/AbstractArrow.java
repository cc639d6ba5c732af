// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.projectile.AbstractArrow, an arrow-like projectile that can be picked up.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    private final ItemStack pickupItemStack = ItemStack.EMPTY;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public ItemStack getPickupItemStackOrigin() {
        return pickupItemStack;
    }

}
