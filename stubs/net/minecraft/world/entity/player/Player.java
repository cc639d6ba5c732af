// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.player.Player, a living entity with a profile, inventory, abilities and food.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final GameProfile gameProfile;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.inventoryMenu = new InventoryMenu(inventory, level == null || !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        setUUID(gameProfile.getId());
        getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE).setBaseValue(1.0D);
        moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yRot, 0.0F);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public float getEyeHeight() {
        return isSleeping() ? 0.2F : 1.62F;
    }

    /**
     * Fixed to the right arm here, while the game reads the player's chosen main hand from synced
     * entity data.
     */
    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    /**
     * Taken from instabuild here, while the game's players read their game mode.
     */
    public boolean isCreative() {
        return abilities.instabuild;
    }

    /**
     * Fixed false here; the game's players report spectator mode from their game mode.
     */
    @Override
    public boolean isSpectator() {
        return false;
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.ordinal() - EquipmentSlot.FEET.ordinal());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.ordinal() - EquipmentSlot.FEET.ordinal(), stack);
            default -> { }
        }
    }

    /**
     * The drop spawns without velocity and never records a thrower, unlike the game, which throws
     * it forward and sets the thrower when asked.
     */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty() || level() == null) return null;
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3D, getZ(), stack);
        entity.setPickUpDelay(40);
        level().addFreshEntity(entity);
        return entity;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    private int sleepCounter;

    /** Vanilla's startSleepInBed once the bed's checks passed. */
    public void startSleepInBed(BlockPos pos) {
        startSleeping(pos);
        sleepCounter = 0;
    }

    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        stopSleeping();
        sleepCounter = wakeImmediately ? 0 : 100;
    }

    public boolean isSleepingLongEnough() {
        return isSleeping() && sleepCounter >= 100;
    }

    /** Vanilla's attack: the entity takes a player attack of the attack damage attribute (1 for a fist). */
    public void attack(net.minecraft.world.entity.Entity target) {
        if (target.isAttackable() && target instanceof LivingEntity living
                && living.hurt(new net.minecraft.world.damagesource.DamageSource("player", this, this),
                        (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE))) setLastHurtMob(target);
    }

    /** Vanilla's death drops: unless keepInventory, the whole inventory drops (LivingDropsEvent; the drops join the level unless canceled). */
    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        super.die(source);
        if (!isDeadOrDying() || level() == null || level().isClientSide) return;
        java.util.List<ItemEntity> drops = new java.util.ArrayList<>();
        if (!level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) {
            for (java.util.List<ItemStack> list : java.util.List.of(inventory.items, inventory.armor, inventory.offhand)) {
                for (ItemStack stack : list) {
                    if (stack.isEmpty()) continue;
                    ItemEntity drop = new ItemEntity(level(), getX(), getEyeY() - 0.3D, getZ(), stack);
                    drop.setPickUpDelay(40);
                    drops.add(drop);
                }
            }
            inventory.clearContent();
        }
        if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDropsEvent(this, source, drops)).isCanceled()) {
            drops.forEach(level()::addFreshEntity);
        }
    }

    /** Sleeping counts up to deep sleep (100 ticks); daylight wakes the sleeper. Then vanilla's aiStep touch: a live player picks up the items lying within reach. */
    @Override
    public void tick() {
        if (isSleeping()) sleepCounter = Math.min(100, sleepCounter + 1);
        super.tick();
        if (level() == null || level().isClientSide || !isAlive()) return;
        if (isSleeping() && level().isDay()) stopSleepInBed(false, true);
        for (net.minecraft.world.entity.Entity entity : level().getEntities(this, getBoundingBox().inflate(1.0D, 0.5D, 1.0D), e -> !e.isRemoved())) {
            if (entity instanceof ItemEntity item) item.playerTouch(this);
        }
    }

    public void closeContainer() {
        this.containerMenu = inventoryMenu;
    }

    /** Right-clicks an entity: PlayerInteractEvent.EntityInteract (cancel: its result), then the entity's interact. */
    public net.minecraft.world.InteractionResult interactOn(net.minecraft.world.entity.Entity entity, net.minecraft.world.InteractionHand hand) {
        net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, entity));
        if (event.isCanceled()) return event.getCancellationResult();
        net.minecraft.world.InteractionResult result = entity.interact(this, hand);
        return result.consumesAction() ? result : net.minecraft.world.InteractionResult.PASS;
    }

    private int containerCounter;

    /**
     * The game's server player closes a menu other than the inventory menu before opening the new
     * one; this stub just replaces it.
     */
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider menuProvider,
                                         java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraDataWriter) {
        if (menuProvider == null) return java.util.OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = menuProvider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        extraDataWriter.accept(new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), registryAccess()));
        this.containerMenu = menu;
        return java.util.OptionalInt.of(containerCounter);
    }
}
