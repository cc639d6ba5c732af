/*
 * A container menu for moving items between one humanoid mind entity's paged storage, its six
 * equipment slots, and the opening player's inventory. The server constructor takes the live
 * entity and real container and reads the unlocked page count from hive world data. The client
 * constructor uses an empty container of the same size and looks up the entity by network id and
 * UUID. Slot indices follow a fixed layout: storage, then equipment, then the player's 27 main
 * slots, then the 9 hotbar slots, and quick-move depends on these ranges. setAuthoritativePage
 * changes which storage page is exposed, and startOpen at construction is paired with stopOpen in
 * removed.
 */
package com.sx.sporeaimod;

import com.mojang.datafixers.util.Pair;
import com.sx.sporeaimod.inventory.MindGirlExpandableInventory;
import com.sx.sporeaimod.inventory.MindGirlInventoryCapacity;
import com.sx.sporeaimod.inventory.MindGirlPagedSlot;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;

/**
 * Dedicated owner-only view of one Mind Girl's private storage.
 */
public class MindGirlMenu extends AbstractContainerMenu {
    private static final int STORAGE_SLOT_COUNT = MindGirlExpandableInventory.PUBLIC_SLOT_COUNT;
    private static final int EQUIPMENT_FIRST = STORAGE_SLOT_COUNT;
    /**
     * Six equipment slots follow storage, so with the 54 storage slots equipment uses indices 54
     * to 59, player main 60 to 86 and hotbar 87 to 95.
     */
    private static final int PLAYER_FIRST = EQUIPMENT_FIRST + 6;
    private static final int PLAYER_MAIN_END = PLAYER_FIRST + 27;
    private static final int PLAYER_END = PLAYER_MAIN_END + 9;
    private final HumanoidMindEntity entity;
    private final Container container;
    private final int entityId;
    private final UUID bodyUuid;
    /**
     * Zero-based page index, always kept within 0 to unlockedPages minus 1 by
     * setAuthoritativePage.
     */
    private int currentPage;
    private int unlockedPages;
    private int configuredMaximumPages;

    /** Constructor for client side (network). */
    public MindGirlMenu(int containerId, Inventory playerInv, int entityId, UUID bodyUuid) {
        // The client starts with 1 unlocked and 3 maximum pages until setAuthoritativePage
        // replaces them.
        this(containerId, playerInv, findClientEntity(playerInv, entityId, bodyUuid),
                new SimpleContainer(STORAGE_SLOT_COUNT), entityId, bodyUuid, 1, 3);
    }

    /** Constructor for server side. */
    public MindGirlMenu(int containerId, Inventory playerInv, HumanoidMindEntity entity, Container container) {
        // A null entity is accepted and gets entity id -1; stillValid then always returns false
        // for that menu.
        this(containerId, playerInv, entity, container, entity == null ? -1 : entity.getId(),
                entity == null ? new UUID(0L, 0L) : entity.getUUID(), serverUnlockedPages(entity),
                MindGirlInventoryCapacity.configuredMaximumPages());
    }

    private MindGirlMenu(int containerId, Inventory playerInv, HumanoidMindEntity entity, Container container,
                         int entityId, UUID bodyUuid, int unlockedPages, int configuredMaximumPages) {
        super(Sporeai.MIND_GIRL_MENU.get(), containerId);
        this.entity = entity;
        this.container = container;
        this.entityId = entityId;
        this.bodyUuid = bodyUuid;
        this.currentPage = 0;
        // Both page counts pass through the capacity helper, the same way setAuthoritativePage
        // normalizes them.
        this.unlockedPages = MindGirlInventoryCapacity.storedPages(unlockedPages);
        this.configuredMaximumPages = MindGirlInventoryCapacity.configuredPages(configuredMaximumPages);

        // Throws if the container has fewer than STORAGE_SLOT_COUNT slots, so every storage slot
        // index below is in range.
        checkContainerSize(container, STORAGE_SLOT_COUNT);
        container.startOpen(playerInv.player);

        // Mind Girl storage — 54 slots, shown one page of nine at a time
        for (int row = 0; row < STORAGE_SLOT_COUNT; row++) {
            // All storage slots are added, but x repeats every SLOTS_PER_PAGE slots and y is
            // fixed, so pages overlap on screen; with nine per page, slot 10 sits at x = 8 + 1 *
            // 18 = 26, like slot 1.
            addSlot(new MindGirlPagedSlot(this, container, row, 8 + (row % MindGirlInventoryCapacity.SLOTS_PER_PAGE) * 18, 109));
        }

        // Equipment slots
        addSlot(equipmentSlot(entity, EquipmentSlot.HEAD, 8, 18));
        addSlot(equipmentSlot(entity, EquipmentSlot.CHEST, 8, 36));
        addSlot(equipmentSlot(entity, EquipmentSlot.LEGS, 8, 54));
        addSlot(equipmentSlot(entity, EquipmentSlot.FEET, 8, 72));
        addSlot(equipmentSlot(entity, EquipmentSlot.MAINHAND, 152, 54));
        addSlot(equipmentSlot(entity, EquipmentSlot.OFFHAND, 152, 72));

        // Player inventory
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9 to 35 hold the main grid; row 0, col 0 maps to index
                // 9.
                addSlot(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 139 + row * 18));
            }
        }
        // Player hotbar
        for (int col = 0; col < 9; col++) {
            // Player inventory indices 0 to 8 are the hotbar.
            addSlot(new Slot(playerInv, col, 8 + col * 18, 197));
        }
    }

    private static HumanoidMindEntity findClientEntity(Inventory playerInv, int entityId, UUID bodyUuid) {
        // Checking the UUID as well as the id stops another entity that holds the same network id
        // from being used; on a mismatch the equipment slots become inactive.
        if (playerInv.player.level().getEntity(entityId) instanceof HumanoidMindEntity body
                && body.getUUID().equals(bodyUuid)) {
            return body;
        }
        return null;
    }

    private static int serverUnlockedPages(HumanoidMindEntity entity) {
        // A missing entity or a non-server level gives a single page.
        if (entity == null || !(entity.level() instanceof ServerLevel serverLevel)) {
            return 1;
        }
        UUID mindId = MindIdentityManager.peekMindId(entity);
        // Pages are stored per mind id in the overworld's data, so the lookup is the same whatever
        // dimension the entity is in.
        return mindId == null ? 1 : HiveWorldData.get(serverLevel.getServer().overworld())
                .getMindGirlInventoryPages(mindId);
    }

    private Slot equipmentSlot(HumanoidMindEntity entity, EquipmentSlot gearSlot, int x, int y) {
        if (entity != null) {
            return new EquipmentSlotWrapper(entity, gearSlot, x, y);
        }
        // Without an entity, each equipment position gets an inactive slot that refuses every
        // item.
        return new Slot(new SimpleContainer(1), 0, x, y) {
            @Override public boolean isActive() { return false; }
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        };
    }

    public HumanoidMindEntity getEntity() { return entity; }
    public int currentPage() { return currentPage; }
    public int unlockedPages() { return unlockedPages; }
    public int configuredMaximumPages() { return configuredMaximumPages; }

    /**
     * Applies the server-authoritative page projection. The container always has
     * six pages; this only changes which page is exposed to the menu.
     */
    public void setAuthoritativePage(int page, int unlockedPages, int configuredMaximumPages) {
        this.unlockedPages = MindGirlInventoryCapacity.storedPages(unlockedPages);
        this.configuredMaximumPages = MindGirlInventoryCapacity.configuredPages(configuredMaximumPages);
        // Clamps the requested page, so page 5 with 2 unlocked pages becomes 1, and -3 becomes 0.
        this.currentPage = Math.max(0, Math.min(this.unlockedPages - 1, page));
    }
    public boolean matches(int containerId, int entityId, UUID bodyUuid) {
        // Matches only when the container id, entity id and body UUID all agree.
        return this.containerId == containerId && this.entityId == entityId && this.bodyUuid.equals(bodyUuid);
    }

    @Override
    public boolean stillValid(Player player) {
        // The player must stay within 8 blocks of a living entity and the container must also
        // accept them.
        return container.stillValid(player) && entity != null && entity.isAlive()
                && entity.distanceTo(player) < 8;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack original = slot.getItem();
            result = original.copy();
            // From storage or equipment, items go to the player's slots, filled in reverse so the
            // hotbar is tried first.
            if (index < PLAYER_FIRST) {
                if (!this.moveItemStackTo(original, PLAYER_FIRST, this.slots.size(), true)) return ItemStack.EMPTY;
            } else {
                boolean placed = false;
                // Try equipment first
                if (original.getItem() instanceof ArmorItem || original.getItem() instanceof SwordItem
                        || original.getItem() instanceof BowItem
                        || original.getItem() instanceof ShieldItem
                        || original.getItem() instanceof AxeItem) {
                    for (int equipmentIndex = EQUIPMENT_FIRST; equipmentIndex < PLAYER_FIRST; equipmentIndex++) {
                        Slot equipSlot = this.slots.get(equipmentIndex);
                        if (equipSlot.mayPlace(original) && !equipSlot.hasItem()) {
                            if (this.moveItemStackTo(original, equipmentIndex, equipmentIndex + 1, false)) { placed = true; break; }
                        }
                    }
                }
                // Only the visible page is a target; on page 2 with nine per page that is indices
                // 18 to 26.
                int pageStart = currentPage * MindGirlInventoryCapacity.SLOTS_PER_PAGE,
                        pageEnd = pageStart + MindGirlInventoryCapacity.SLOTS_PER_PAGE;
                if (!placed && !this.moveItemStackTo(original, pageStart, pageEnd, false)) {
                    // Move between player inventory and hotbar
                    if (index >= PLAYER_FIRST && index < PLAYER_MAIN_END) {
                        if (!this.moveItemStackTo(original, PLAYER_MAIN_END, PLAYER_END, false)) return ItemStack.EMPTY;
                    } else if (index >= PLAYER_MAIN_END && index < PLAYER_END) {
                        if (!this.moveItemStackTo(original, PLAYER_FIRST, PLAYER_MAIN_END, false)) return ItemStack.EMPTY;
                    }
                }
            }
            // For equipment slots, set writes straight to the entity, so an emptied stack clears
            // the worn item.
            if (original.isEmpty()) slot.set(ItemStack.EMPTY);
            else slot.setChanged();
        }
        return result;
    }

    @Override
    public void slotsChanged(Container changedContainer) {
        super.slotsChanged(changedContainer);
        if (changedContainer == container
                && changedContainer instanceof MindGirlExpandableInventory expandable) {
            // Each change to this menu's own expandable container gives it a chance to retry
            // pending recovery.
            expandable.retryPendingRecovery();
        }
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Closes the container opened in the constructor so its open count stays balanced.
        container.stopOpen(player);
    }

    /** Inner slot wrapper for the Mind Girl's equipment. */
    class EquipmentSlotWrapper extends Slot {
        private final HumanoidMindEntity entity;
        private final EquipmentSlot eqSlot;
        EquipmentSlotWrapper(HumanoidMindEntity entity, EquipmentSlot eqSlot, int x, int y) {
            // The one-slot backing container is never read, because getItem, set and remove all go
            // to the entity.
            super(new SimpleContainer(1), 0, x, y);
            this.entity = entity;
            this.eqSlot = eqSlot;
        }
        @Override
        public boolean mayPlace(ItemStack stack) {
            // Helmet, chestplate or elytra, leggings and boots slots accept only matching items;
            // the main hand and offhand accept any non-empty stack.
            if (stack.isEmpty()) return false;
            if (eqSlot == EquipmentSlot.HEAD) return stack.getItem() instanceof ArmorItem a && a.getType() == ArmorItem.Type.HELMET;
            if (eqSlot == EquipmentSlot.CHEST) return (stack.getItem() instanceof ArmorItem a && a.getType() == ArmorItem.Type.CHESTPLATE) || stack.is(Items.ELYTRA);
            if (eqSlot == EquipmentSlot.LEGS) return stack.getItem() instanceof ArmorItem a && a.getType() == ArmorItem.Type.LEGGINGS;
            if (eqSlot == EquipmentSlot.FEET) return stack.getItem() instanceof ArmorItem a && a.getType() == ArmorItem.Type.BOOTS;
            return true;
        }
        @Override public ItemStack getItem() { return entity.getItemBySlot(eqSlot); }
        /**
         * The drop chance for that slot is set to 1 each time an item is placed through the menu.
         */
        @Override public void set(ItemStack stack) { entity.setItemSlot(eqSlot, stack); entity.setDropChance(eqSlot, 1F); setChanged(); }
        /**
         * Nothing to mark, since the state is held on the entity.
         */
        @Override public void setChanged() {}
        /**
         * Equipment holds one item per slot, so quick-move puts one item at a time.
         */
        @Override public int getMaxStackSize() { return 1; }
        /**
         * Splits from the entity's live stack and clears the slot once it is empty.
         */
        @Override public ItemStack remove(int amt) { ItemStack st = entity.getItemBySlot(eqSlot); if (st.isEmpty()) return ItemStack.EMPTY; ItemStack r = st.split(amt); if (st.isEmpty()) entity.setItemSlot(eqSlot, ItemStack.EMPTY); return r; }
        public Pair<ResourceLocation, ResourceLocation> getNoItemIcon() {
            ResourceLocation id = null;
            // The main hand has no empty-slot icon and returns null; the offhand uses the shield
            // icon.
            switch (eqSlot) { case HEAD -> id = InventoryMenu.EMPTY_ARMOR_SLOT_HELMET; case CHEST -> id = InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE; case LEGS -> id = InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS; case FEET -> id = InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS; case OFFHAND -> id = InventoryMenu.EMPTY_ARMOR_SLOT_SHIELD; default -> {} }
            return id == null ? null : Pair.of(InventoryMenu.BLOCK_ATLAS, id);
        }
    }
}
