/*
 * Keeps the Mind Girl's items in a fixed 54-slot container, of which only a leading run of slots,
 * sized by the supplied unlock count, is used for lookup, consumption and insertion. A second
 * 54-slot container holds stacks that cannot stay where they are: loading moves items from locked
 * slots, and the hidden slot of unversioned saves, into it, then retryPendingRecovery feeds them
 * back through insertUnlocked. saveInventory writes both containers and the schema version, which
 * is the layout loadInventory expects. allContentsForDrop empties both containers.
 */
package com.sx.sporeaimod.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/**
 * The Mind Girl's virtual inventory.
 *
 * <p>The container always holds six pages of slots. Only the first unlocked
 * slots take part in lookup and insertion. Items found in locked slots on load
 * are moved into recovery storage and reinserted into unlocked slots when room
 * is available.
 */
public final class MindGirlExpandableInventory extends SimpleContainer {

    public static final int PUBLIC_SLOT_COUNT = 54;
    public static final int SCHEMA_VERSION = 1;

    private static final String SCHEMA_KEY = "MindGirlInventorySchemaVersion";
    private static final String RECOVERY_KEY = "LegacyInventoryRecovery";

    /**
     * Read on every call, so a change in the unlock count takes effect without rebuilding the
     * inventory.
     */
    private final IntSupplier unlockedSlots;
    private final SimpleContainer pendingRecovery = new SimpleContainer(PUBLIC_SLOT_COUNT);

    public MindGirlExpandableInventory(IntSupplier unlockedSlots) {
        super(PUBLIC_SLOT_COUNT);
        this.unlockedSlots = Objects.requireNonNull(unlockedSlots);
    }

    public int unlockedSlots() {
        int value = unlockedSlots.getAsInt();
        // Clamped to at least one page and at most the container size; for example, a supplier
        // value of 0 gives SLOTS_PER_PAGE and 100 gives 54.
        return Math.max(MindGirlInventoryCapacity.SLOTS_PER_PAGE, Math.min(PUBLIC_SLOT_COUNT, value));
    }

    public boolean isUnlocked(int slot) {
        return slot >= 0 && slot < unlockedSlots();
    }

    /**
     * Returns the first non-empty unlocked slot that the predicate accepts, scanning from slot 0,
     * or -1 when there is none; locked slots are never tested.
     */
    public int findUnlocked(Predicate<ItemStack> eligible) {
        Objects.requireNonNull(eligible);
        for (int slot = 0; slot < unlockedSlots(); slot++) {
            ItemStack stack = getItem(slot);
            if (!stack.isEmpty() && eligible.test(stack)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Returns false and changes nothing when the slot is locked or empty.
     */
    public boolean consumeOneUnlocked(int slot) {
        if (!isUnlocked(slot)) {
            return false;
        }
        ItemStack stack = getItem(slot);
        if (stack.isEmpty()) {
            return false;
        }
        stack.shrink(1);
        if (stack.isEmpty()) {
            // An emptied stack is replaced with ItemStack.EMPTY, so the slot holds the shared
            // empty value and not a zero-count stack.
            setItem(slot, ItemStack.EMPTY);
        }
        setChanged();
        return true;
    }

    /**
     * Passing -1 excludes nothing, because no slot has that index.
     */
    public int firstEmptyUnlockedExcluding(int excludedSlot) {
        for (int slot = 0; slot < unlockedSlots(); slot++) {
            if (slot != excludedSlot && getItem(slot).isEmpty()) {
                return slot;
            }
        }
        return -1;
    }

    public boolean hasUnlockedCapacity() {
        for (int slot = 0; slot < unlockedSlots(); slot++) {
            ItemStack stack = getItem(slot);
            if (stack.isEmpty()
                    || stack.getCount() < Math.min(getMaxStackSize(stack), stack.getMaxStackSize())) {
                return true;
            }
        }
        return false;
    }

    public void saveInventory(CompoundTag compound, HolderLookup.Provider provider) {
        compound.put("Inventory", createTag(provider));
        compound.putInt(SCHEMA_KEY, SCHEMA_VERSION);
        compound.put(RECOVERY_KEY, pendingRecovery.createTag(provider));
    }

    public void loadInventory(CompoundTag compound, HolderLookup.Provider provider) {
        clearContent();
        pendingRecovery.clearContent();

        // A missing key reads as 0, so saves without a version take the legacy branch.
        int schemaVersion = compound.getInt(SCHEMA_KEY);
        if (schemaVersion >= SCHEMA_VERSION) {
            if (compound.contains("Inventory")) {
                fromTag(compound.getList("Inventory", Tag.TAG_COMPOUND), provider);
            }
            if (compound.contains(RECOVERY_KEY)) {
                pendingRecovery.fromTag(compound.getList(RECOVERY_KEY, Tag.TAG_COMPOUND), provider);
            }
            // Runs after both containers are read, so items beyond the current unlock count are
            // appended after any recovery entries that were already saved.
            recoverLockedSlots();
        } else if (compound.contains("Inventory")) {
            // Unversioned saves held nine visible slots plus a tenth hidden one;
            // the hidden slot's content goes to recovery storage.
            SimpleContainer legacy = new SimpleContainer(10);
            legacy.fromTag(compound.getList("Inventory", Tag.TAG_COMPOUND), provider);
            for (int slot = 0; slot < MindGirlInventoryCapacity.SLOTS_PER_PAGE; slot++) {
                setItem(slot, legacy.getItem(slot).copy());
            }
            ItemStack hidden = legacy.getItem(9).copy();
            if (!hidden.isEmpty()) {
                // Recovery storage was cleared above, so slot 0 is free.
                pendingRecovery.setItem(0, hidden);
            }
        }

        // Runs after both branches, so recovered items go back to unlocked slots at load wherever
        // there is room.
        retryPendingRecovery();
        setChanged();
    }

    private void recoverLockedSlots() {
        for (int slot = unlockedSlots(); slot < PUBLIC_SLOT_COUNT; slot++) {
            ItemStack locked = getItem(slot);
            if (!locked.isEmpty()) {
                appendRecovery(locked.copy());
                setItem(slot, ItemStack.EMPTY);
            }
        }
    }

    private void appendRecovery(ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        for (int slot = 0; slot < pendingRecovery.getContainerSize(); slot++) {
            if (pendingRecovery.getItem(slot).isEmpty()) {
                pendingRecovery.setItem(slot, stack);
                return;
            }
        }
        // Thrown when all 54 recovery slots are occupied; the stack is then neither stored nor
        // returned.
        throw new IllegalStateException("Mind Girl recovery storage exhausted");
    }

    public void retryPendingRecovery() {
        for (int recoverySlot = 0; recoverySlot < pendingRecovery.getContainerSize(); recoverySlot++) {
            ItemStack pending = pendingRecovery.getItem(recoverySlot);
            if (pending.isEmpty()) {
                continue;
            }
            // A copy is offered, so the recovery stack is untouched; the remainder, which is empty
            // when everything fits, replaces it.
            ItemStack remainder = insertUnlocked(pending.copy());
            pendingRecovery.setItem(recoverySlot, remainder);
        }
        pendingRecovery.setChanged();
    }

    /**
     * Fills unlocked slots in two passes: the first tops up stacks with the same item and
     * components, and the second places what is left into empty slots. For example, offering 40
     * items when slot 0 holds 50 of the same item with a limit of 64 moves 14 into slot 0 and 26
     * into the first empty slot. The caller's stack is never changed, and the return value is what
     * did not fit.
     */
    public ItemStack insertUnlocked(ItemStack offered) {
        ItemStack pending = offered.copy();
        for (int slot = 0; slot < unlockedSlots() && !pending.isEmpty(); slot++) {
            ItemStack existing = getItem(slot);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, pending)) {
                int limit = Math.min(getMaxStackSize(existing), existing.getMaxStackSize());
                // The max with 0 keeps a stack already above the limit from producing a negative
                // move.
                int moved = Math.min(Math.max(0, limit - existing.getCount()), pending.getCount());
                if (moved > 0) {
                    existing.grow(moved);
                    pending.shrink(moved);
                }
            }
        }
        for (int slot = 0; slot < unlockedSlots() && !pending.isEmpty(); slot++) {
            if (getItem(slot).isEmpty()) {
                int moved = Math.min(Math.min(getMaxStackSize(pending), pending.getMaxStackSize()), pending.getCount());
                ItemStack inserted = pending.copyWithCount(moved);
                setItem(slot, inserted);
                pending.shrink(moved);
            }
        }
        setChanged();
        return pending;
    }

    public List<ItemStack> allContentsForDrop() {
        List<ItemStack> drops = new ArrayList<>();
        // Locked slots are included, so every stored item is dropped.
        for (int slot = 0; slot < PUBLIC_SLOT_COUNT; slot++) {
            ItemStack stack = removeItemNoUpdate(slot);
            if (!stack.isEmpty()) {
                drops.add(stack.copy());
            }
        }
        for (int slot = 0; slot < pendingRecovery.getContainerSize(); slot++) {
            ItemStack stack = pendingRecovery.removeItemNoUpdate(slot);
            if (!stack.isEmpty()) {
                drops.add(stack.copy());
            }
        }
        setChanged();
        pendingRecovery.setChanged();
        // The returned list cannot be modified.
        return List.copyOf(drops);
    }
}
