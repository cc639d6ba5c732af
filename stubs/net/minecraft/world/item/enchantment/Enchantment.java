// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.enchantment.Enchantment, a data-driven enchantment (its level range and the items it fits).
package net.minecraft.world.item.enchantment;

import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public class Enchantment {
    private final int maxLevel;
    private final Predicate<ItemStack> supportedItems;

    public Enchantment(int maxLevel, Predicate<ItemStack> supportedItems) {
        this.maxLevel = maxLevel;
        this.supportedItems = supportedItems == null ? stack -> true : supportedItems;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public boolean canEnchant(ItemStack stack) {
        return stack != null && !stack.isEmpty() && supportedItems.test(stack);
    }
}
