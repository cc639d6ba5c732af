/*
 * Adapts a Mind entity's expandable inventory to NeoForge's IItemHandler so other mods can insert
 * and pull stacks. Locked slots are hidden: they read as empty, accept nothing and yield nothing.
 * The inventory is fetched from the entity on every call rather than kept in a field.
 */
package com.sx.sporeaimod.tacz;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.inventory.MindGirlExpandableInventory;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** 心智娘背包的物品能力（TaCZ 借此找弹药）：只暴露已解锁的格子。 */
public final class MindInventoryItemHandler implements IItemHandler {
    private final HumanoidMindEntity entity;

    public MindInventoryItemHandler(HumanoidMindEntity entity) {
        this.entity = entity;
    }

    private MindGirlExpandableInventory inventory() {
        return entity.getMindInventory();
    }

    @Override
    public int getSlots() {
        // Counts unlocked slots only; the other methods check each index with isUnlocked, not
        // against this count.
        return inventory().unlockedSlots();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return inventory().isUnlocked(slot) ? inventory().getItem(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        MindGirlExpandableInventory inventory = inventory();
        // Returning the input stack unchanged tells the caller nothing was inserted.
        if (stack.isEmpty() || !inventory.isUnlocked(slot)) return stack;
        ItemStack existing = inventory.getItem(slot);
        if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack)) return stack;
        // The tighter of the inventory limit and the item's own stack size, e.g. a limit of 64 and
        // an item that stacks to 16 gives 16.
        int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        // Room left in the slot, floored at 0 when it already holds more than the limit; e.g.
        // limit 16 with 10 present and 20 offered moves 6.
        int moved = Math.min(stack.getCount(), Math.max(0, limit - existing.getCount()));
        if (moved <= 0) return stack;
        if (!simulate) {
            if (existing.isEmpty()) inventory.setItem(slot, stack.copyWithCount(moved));
            else existing.grow(moved);
            inventory.setChanged();
        }
        // The remainder is a fresh copy, 14 in the example above; the caller's stack is not
        // changed.
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        MindGirlExpandableInventory inventory = inventory();
        if (amount <= 0 || !inventory.isUnlocked(slot)) return ItemStack.EMPTY;
        ItemStack existing = inventory.getItem(slot);
        if (existing.isEmpty()) return ItemStack.EMPTY;
        int moved = Math.min(amount, existing.getCount());
        // Simulation returns a copy of what would come out without touching the slot.
        if (simulate) return existing.copyWithCount(moved);
        // With 20 present and 32 asked, moved is 20 and the whole stack is removed from the slot.
        ItemStack extracted = inventory.removeItem(slot, moved);
        inventory.setChanged();
        return extracted;
    }

    @Override
    public int getSlotLimit(int slot) {
        return inventory().getMaxStackSize();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Only the lock is checked; any item type counts as valid for an unlocked slot.
        return inventory().isUnlocked(slot);
    }
}
