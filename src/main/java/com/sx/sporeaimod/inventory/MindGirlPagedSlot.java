/*
 * Slot whose page is fixed from its container index. It is usable only while that page is shown
 * and lies within the unlocked pages.
 */
package com.sx.sporeaimod.inventory;

import com.sx.sporeaimod.MindGirlMenu;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class MindGirlPagedSlot extends Slot {
    private final MindGirlMenu menu;
    private final int index;
    private final int page;

    public MindGirlPagedSlot(
            MindGirlMenu menu,
            Container container,
            int index,
            int x,
            int y
    ) {
        super(container, index, x, y);
        this.menu = menu;
        this.index = index;
        // Integer division puts indices 0 through SLOTS_PER_PAGE-1 on page 0, the next block on
        // page 1, and so on.
        this.page = index / MindGirlInventoryCapacity.SLOTS_PER_PAGE;
    }

    @Override
    public boolean isActive() {
        return menu.currentPage() == page
                && index < menu.unlockedPages() * MindGirlInventoryCapacity.SLOTS_PER_PAGE;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // Inactive slots refuse items even if the container would take them.
        return isActive() && super.mayPlace(stack);
    }
}
