// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.item.ItemEntity, an item stack lying in the world.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public void setNoPickUpDelay() {
        this.pickupDelay = 0;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void setTarget(UUID target) {
        this.target = target;
    }

    /** Vanilla's pickup: ItemEntityPickupEvent.Pre, then, once the delay is over and no other player is its target, into the inventory. */
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
        // The posted pickup event's result is ignored here, while NeoForge lets a handler allow or
        // deny the pickup; the game also plays the take animation and counts the stat.
        if (level().isClientSide || pickupDelay > 0) return;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Pre(player, this));
        if ((target == null || target.equals(player.getUUID())) && !item.isEmpty()) {
            player.getInventory().add(item);
            if (item.isEmpty()) discard();
        }
    }

    /**
     * This stub keeps no age, so an item never despawns, unlike the game's, which is removed after
     * its lifespan (6000 ticks by default).
     */
    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (item.isEmpty()) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("PickupDelay", pickupDelay);
        if (target != null) tag.putUUID("Owner", target);
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        pickupDelay = tag.getInt("PickupDelay");
        target = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        item = ItemStack.parseOptional(registryAccess(), tag.getCompound("Item"));
    }
}
