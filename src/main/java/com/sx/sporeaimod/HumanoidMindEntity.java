/*
 * Gives a mind its humanoid body: a persistent pathfinding mob whose goal selector chooses among
 * floating, sitting, ranged or melee combat, sleeping, farming, following the favored player and
 * looking at players. Sitting, crank work, armor display, body stage, primary behavior and combat
 * mode live in synced entity data, so clients read the same values the server sets. On the server
 * each tick runs the self-feeding cycle through the offhand, a once-per-second sync of location,
 * body stage and inventory recovery, and then the humanization tick. GuardTargetGoal asks
 * chooseTarget for a foe, which filters candidates through isFriendly, and death drops the
 * inventory plus a dormant totem carrying the mind id.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.behavior.MindFarmGoal;
import com.sx.sporeaimod.behavior.MindFarmStatus;
import com.sx.sporeaimod.behavior.MindFarmWorkArea;
import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.inventory.MindGirlExpandableInventory;
import com.sx.sporeaimod.inventory.MindGirlInventoryCapacity;
import com.sx.sporeaimod.tacz.RangedCombatGoal;
import com.sx.sporeaimod.tacz.TaczCompatV2;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/** 心智娘：人形心智的身体。行为、背包、进食与战斗模式都在这里，世界侧的规则交给各 Service。 */
public class HumanoidMindEntity extends PathfinderMob {
    /** 战斗模式：0 守护（护己护主），1 主动（另清剿附近敌对怪物），2 被动（只还手），3 和平（不战斗）。 */
    public static final int COMBAT_GUARD = 0, COMBAT_AGGRESSIVE = 1, COMBAT_PASSIVE = 2, COMBAT_PEACEFUL = 3;

    /**
     * Starts true in defineSynchedData, so a newly spawned body sits until told otherwise.
     */
    private static final EntityDataAccessor<Boolean> DATA_SITTING =
            SynchedEntityData.defineId(HumanoidMindEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_CRANK_WORKING =
            SynchedEntityData.defineId(HumanoidMindEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_SHOW_ARMOR =
            SynchedEntityData.defineId(HumanoidMindEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Holds an enum name as a string and is parsed back through MindBodyStage.fromStoredName; only
     * syncBodyStage writes it after startup.
     */
    private static final EntityDataAccessor<String> DATA_BODY_STAGE =
            SynchedEntityData.defineId(HumanoidMindEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_BEHAVIOR =
            SynchedEntityData.defineId(HumanoidMindEntity.class, EntityDataSerializers.STRING);
    /**
     * Stays in 0..3 because setCombatMode wraps every value it writes.
     */
    private static final EntityDataAccessor<Integer> DATA_COMBAT_MODE =
            SynchedEntityData.defineId(HumanoidMindEntity.class, EntityDataSerializers.INT);

    /**
     * Ticks between food scans while not eating; 40 ticks is two seconds at 20 ticks per second.
     */
    private static final int FOOD_SCAN_INTERVAL = 40;
    /**
     * Hysteresis for FollowFavoredGoal: following starts beyond 6 blocks and stops within 3,
     * compared as squared distances (36 and 9).
     */
    private static final double FOLLOW_START_DISTANCE = 6.0D, FOLLOW_STOP_DISTANCE = 3.0D;

    /**
     * The capacity callback is evaluated on each use, so unlocking pages in world data takes
     * effect without rebuilding the inventory.
     */
    private final MindGirlExpandableInventory inventory = new MindGirlExpandableInventory(this::unlockedInventorySlots);
    /**
     * Countdown of the current meal; pendingHeal is applied on the tick it reaches zero.
     */
    private int eatingTicks;
    private float pendingHeal;
    /**
     * Non-null means a meal is in progress or awaiting cleanup; it holds the offhand item that
     * finishMeal puts back.
     */
    private ItemStack displacedOffhand;
    private int foodScanCooldown;
    private MindFarmWorkArea farmWorkArea;
    /**
     * Stays null until attachFarmGoal is called, and getFarmStatus reports IDLE until then.
     */
    private MindFarmGoal farmGoal;
    /**
     * Stops die from dropping the inventory and totem a second time.
     */
    private boolean dormantDropped;

    public HumanoidMindEntity(EntityType<? extends HumanoidMindEntity> type, Level level) {
        super(type, level);
        // Keeps the body from despawning when no player is near.
        setPersistenceRequired();
        // 她身上的装备都是玩家托付的：死亡时必定掉落
        for (EquipmentSlot slot : EquipmentSlot.values()) setDropChance(slot, 2.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.ATTACK_DAMAGE, 4.0D)
                .add(Attributes.ARMOR, 2.0D)
                .add(Attributes.FOLLOW_RANGE, 48.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Sitting by default makes a fresh body hold still under StandbyGoal.
        builder.define(DATA_SITTING, true);
        builder.define(DATA_CRANK_WORKING, false);
        builder.define(DATA_SHOW_ARMOR, true);
        builder.define(DATA_BODY_STAGE, MindBodyStage.HUMANOID.name());
        builder.define(DATA_BEHAVIOR, MindPrimaryBehavior.STANDBY.name());
        builder.define(DATA_COMBAT_MODE, COMBAT_GUARD);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win; StandbyGoal at 1 claims MOVE and JUMP, so while she sits it blocks
        // combat movement, farming and following.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new StandbyGoal(this));
        goalSelector.addGoal(2, new RangedCombatGoal(this, 1.0D, 32.0D));
        // Melee is used only when the gun compat layer reports she is not ready for ranged combat,
        // so the two combat goals do not both steer her.
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.2D, true) {
            @Override
            public boolean canUse() {
                return !TaczCompatV2.isCombatReady(HumanoidMindEntity.this) && super.canUse();
            }
        });
        goalSelector.addGoal(4, new MindGirlSleepGoal(this));
        goalSelector.addGoal(5, new MindFarmGoal(this));
        goalSelector.addGoal(6, new FollowFavoredGoal(this));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        targetSelector.addGoal(1, new GuardTargetGoal(this));
    }

    @Override
    public void tick() {
        super.tick();
        // Everything below mutates inventory or world data and runs on the server only.
        if (!(level() instanceof ServerLevel level)) return;
        // Decrements only while positive; a meal of 32 eat ticks heals 32 ticks after it started,
        // and only if she is still alive.
        if (eatingTicks > 0 && --eatingTicks == 0) {
            if (isAlive() && pendingHeal > 0F) heal(pendingHeal);
            pendingHeal = 0F;
        }
        // Covers both a finished meal and one cut short by abortCurrentEating or a reload,
        // restoring the offhand on the next tick.
        if (eatingTicks <= 0 && displacedOffhand != null) finishMeal();
        // 觅食：只在受伤、空闲时从已解锁的背包格里找一份食物
        if (eatingTicks <= 0 && --foodScanCooldown <= 0) {
            foodScanCooldown = FOOD_SCAN_INTERVAL;
            if (wantsToEat()) {
                // The first unlocked slot holding food with positive nutrition is eaten; locked
                // slots are never touched.
                for (int slot = 0; slot < inventory.unlockedSlots(); slot++) {
                    ItemStack stack = inventory.getItem(slot);
                    FoodProperties food = stack.isEmpty() ? null : stack.get(DataComponents.FOOD);
                    if (food != null && food.nutrition() > 0) {
                        startEating(slot, food);
                        break;
                    }
                }
            }
        }
        // Once a second; the location is recorded in overworld data whichever dimension she is in.
        if (tickCount % 20 == 0) {
            UUID mindId = MindIdentityManager.ensureMindId(this);
            if (mindId != null) HiveWorldData.get(level.getServer().overworld()).rememberMindLocation(mindId, this);
            syncBodyStage();
            inventory.retryPendingRecovery();
        }
        MindHumanizationController.tickBody(this);
    }

    private boolean wantsToEat() {
        // Requires more than 1 health missing: at 39.5 of 40 she will not eat, at 38.9 she will; a
        // living target also blocks eating.
        return isAlive() && getHealth() < getMaxHealth() - 1.0F && !isSleeping() && !isCrankWorking()
                && (getTarget() == null || !getTarget().isAlive());
    }

    private void startEating(int slot, FoodProperties food) {
        // Takes a one-item copy before consuming, so a failed consume leaves inventory and offhand
        // untouched.
        ItemStack meal = inventory.getItem(slot).copyWithCount(1);
        if (!inventory.consumeOneUnlocked(slot)) return;
        displacedOffhand = getItemBySlot(EquipmentSlot.OFFHAND).copy();
        setItemSlot(EquipmentSlot.OFFHAND, meal);
        startUsingItem(InteractionHand.OFF_HAND);
        // At least one tick so the countdown in tick still fires; the heal equals nutrition, so
        // food worth 6 restores 6 health.
        eatingTicks = Math.max(1, food.eatDurationTicks());
        pendingHeal = Math.max(1.0F, food.nutrition());
    }

    /** 收尾：被打断时食物放回背包，吃完后的残余（碗、瓶）也回背包，副手物归原主。 */
    private void finishMeal() {
        // Ends any use still running before the offhand is swapped back, so it does not carry on
        // with the restored item.
        if (isUsingItem()) stopUsingItem();
        ItemStack leftover = getItemBySlot(EquipmentSlot.OFFHAND).copy();
        setItemSlot(EquipmentSlot.OFFHAND, displacedOffhand);
        displacedOffhand = null;
        if (!leftover.isEmpty()) {
            ItemStack overflow = inventory.insertUnlocked(leftover);
            // Whatever does not fit in the unlocked slots is dropped at her position.
            if (!overflow.isEmpty()) spawnAtLocation(overflow);
        }
    }

    public boolean isEating() {
        return eatingTicks > 0;
    }

    /**
     * Zeroing pendingHeal means an interrupted meal never heals; safe to call when not eating,
     * since cleanup only runs if an offhand was displaced.
     */
    public void abortCurrentEating() {
        eatingTicks = 0;
        pendingHeal = 0F;
        stopUsingItem();
        if (displacedOffhand != null) finishMeal();
    }

    private int unlockedInventorySlots() {
        // The client has no world data and always sees one page of slots.
        if (!(level() instanceof ServerLevel level)) return MindGirlInventoryCapacity.SLOTS_PER_PAGE;
        UUID mindId = MindIdentityManager.peekMindId(this);
        // Without a mind id the default page count applies; otherwise the page count stored for
        // that mind decides.
        return MindGirlInventoryCapacity.slotsForPages(mindId == null ? MindGirlInventoryCapacity.DEFAULT_PAGES
                : HiveWorldData.get(level.getServer().overworld()).getMindGirlInventoryPages(mindId));
    }

    public MindGirlExpandableInventory getMindInventory() {
        return inventory;
    }

    // --- 同步状态 ---

    public boolean isSitting() {
        return entityData.get(DATA_SITTING);
    }

    public void setSitting(boolean sitting) {
        entityData.set(DATA_SITTING, sitting);
        // Stopping navigation makes her halt at once instead of finishing her current path.
        if (sitting) getNavigation().stop();
    }

    public boolean isCrankWorking() {
        return entityData.get(DATA_CRANK_WORKING);
    }

    public void setCrankWorking(boolean working) {
        // Writes only on a real change to avoid needless sync traffic.
        if (isCrankWorking() != working) entityData.set(DATA_CRANK_WORKING, working);
    }

    public boolean isShowArmor() {
        return entityData.get(DATA_SHOW_ARMOR);
    }

    public MindBodyStage getBodyStage() {
        return MindBodyStage.fromStoredName(entityData.get(DATA_BODY_STAGE));
    }

    public void syncBodyStage() {
        if (!(level() instanceof ServerLevel level)) return;
        UUID mindId = MindIdentityManager.peekMindId(this);
        if (mindId == null) return;
        // World data is the source of truth for the stage; the synced value is overwritten only
        // when it differs.
        String stage = HiveWorldData.get(level.getServer().overworld()).getBodyStage(mindId).name();
        if (!stage.equals(entityData.get(DATA_BODY_STAGE))) entityData.set(DATA_BODY_STAGE, stage);
    }

    public MindPrimaryBehavior getPrimaryBehavior() {
        return MindPrimaryBehavior.fromStoredName(entityData.get(DATA_BEHAVIOR));
    }

    public void setPrimaryBehavior(MindPrimaryBehavior behavior) {
        // Null falls back to STANDBY so the synced string always names a valid behavior.
        entityData.set(DATA_BEHAVIOR, (behavior == null ? MindPrimaryBehavior.STANDBY : behavior).name());
    }

    public int getCombatMode() {
        return entityData.get(DATA_COMBAT_MODE);
    }

    public void setCombatMode(int mode) {
        // Wraps out-of-range values: 4 becomes guard, 5 aggressive, -1 peaceful; switching to
        // peaceful also drops the current target at once.
        int normalized = Math.floorMod(mode, 4);
        entityData.set(DATA_COMBAT_MODE, normalized);
        if (normalized == COMBAT_PEACEFUL) setTarget(null);
    }

    // --- 农务 ---

    public MindFarmWorkArea getFarmWorkArea() {
        return farmWorkArea;
    }

    public void setFarmWorkArea(MindFarmWorkArea area) {
        this.farmWorkArea = area;
    }

    public void clearFarmWorkArea() {
        this.farmWorkArea = null;
    }

    public MindFarmStatus getFarmStatus() {
        return farmGoal == null ? MindFarmStatus.IDLE : farmGoal.status();
    }

    public void attachFarmGoal(MindFarmGoal goal) {
        this.farmGoal = goal;
    }

    // --- 交互、效果、死亡 ---

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand clicks and sneaking clicks get the default mob handling.
        if (hand != InteractionHand.MAIN_HAND || player.isShiftKeyDown()) return super.mobInteract(player, hand);
        // The client reports success and leaves the decision to the server.
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
        UUID mindId = MindIdentityManager.peekMindId(this);
        ServerPlayer favored = mindId == null ? null : HivemindAIController.getFavoredPlayer(serverPlayer.serverLevel(), mindId);
        // All three must hold: this player is the favored one, their active mind is this mind, and
        // they have a protective bond; with no mind id favored is null, so mindId.equals is never
        // reached.
        if (favored == null || !favored.getUUID().equals(serverPlayer.getUUID())
                || !mindId.equals(MindIdentityManager.resolveActiveMind(serverPlayer))
                || !HivemindAIController.hasProtectiveBond(serverPlayer, mindId)) {
            serverPlayer.displayClientMessage(Component.literal("她警惕地护住了自己的行囊。").withStyle(ChatFormatting.GRAY), true);
            return InteractionResult.CONSUME;
        }
        // The extra buffer carries the entity id and UUID so the client side of the menu can find
        // this body.
        serverPlayer.openMenu(new SimpleMenuProvider(
                (id, playerInventory, opener) -> new MindGirlMenu(id, playerInventory, this, getMindInventory()),
                getDisplayName()), buf -> {
            buf.writeVarInt(getId());
            buf.writeUUID(getUUID());
        });
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // An effect with no registry key yields null and skips the immunity rules.
        ResourceLocation id = effect.getEffect().unwrapKey().map(ResourceKey::location).orElse(null);
        if (id != null && MindGirlEffectImmunityRules.shouldReject(id.getNamespace(), id.getPath(), wearsSporeArmor())) {
            return false;
        }
        return super.canBeAffected(effect);
    }

    private boolean wearsSporeArmor() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            // Only humanoid armor slots count, and only items registered under the "spore"
            // namespace.
            if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && !stack.isEmpty()
                    && "spore".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void die(DamageSource source) {
        // Restoring the offhand before super.die means her original offhand item drops with the
        // equipment and the meal returns to the inventory first.
        if (!level().isClientSide()) abortCurrentEating();
        super.die(source);
        // Continues only on the server, only if the death actually left her dead or dying, and
        // only once per body.
        if (!(level() instanceof ServerLevel level) || !isDeadOrDying() || dormantDropped) return;
        dormantDropped = true;
        for (ItemStack stack : inventory.allContentsForDrop()) spawnAtLocation(stack);
        UUID mindId = MindIdentityManager.peekMindId(this);
        if (mindId == null) return;
        // The mind is marked dormant before the totem is built, and the totem's custom data
        // records that flag and the mind id.
        HiveWorldData.get(level.getServer().overworld()).setMindGirlDormant(mindId, true);
        ItemStack totem = new ItemStack(Sporeai.HIVE_TOTEM.get());
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("mind_girl_dormant", true);
        tag.putString("mind_id", mindId.toString());
        totem.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // Display is refreshed while the totem is still in hand, before it spawns.
        DormantMindTotemDisplayService.refresh(level.getServer(), totem);
        spawnAtLocation(totem);
    }

    // --- 存档 ---

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        inventory.saveInventory(tag, registryAccess());
        tag.putString("PrimaryBehavior", getPrimaryBehavior().name());
        tag.putBoolean("Sitting", isSitting());
        tag.putBoolean("ShowArmor", isShowArmor());
        tag.putInt("CombatMode", getCombatMode());
        tag.putInt("EatingTicks", eatingTicks);
        tag.putFloat("PendingHeal", pendingHeal);
        // An empty or missing displaced offhand is not written, and readAdditionalSaveData then
        // treats the key as absent.
        if (displacedOffhand != null && !displacedOffhand.isEmpty()) {
            tag.put("EatingDisplacedOffhand", displacedOffhand.save(registryAccess()));
        }
        if (farmWorkArea != null) {
            CompoundTag area = new CompoundTag();
            // The dimension is stored as its id string and the anchor as a packed block position
            // long.
            area.putString("Dimension", farmWorkArea.dimension().location().toString());
            area.putLong("Anchor", farmWorkArea.anchor().asLong());
            area.putInt("Radius", farmWorkArea.radius());
            tag.put("FarmWorkArea", area);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.loadInventory(tag, registryAccess());
        // Behavior must be restored first, because the Sitting fallback below reads it.
        setPrimaryBehavior(MindPrimaryBehavior.fromStoredName(tag.getString("PrimaryBehavior")));
        // Older saves without Sitting sit only if their behavior is STANDBY.
        entityData.set(DATA_SITTING, tag.contains("Sitting") ? tag.getBoolean("Sitting")
                : getPrimaryBehavior() == MindPrimaryBehavior.STANDBY);
        // ShowArmor defaults to true when absent.
        entityData.set(DATA_SHOW_ARMOR, !tag.contains("ShowArmor") || tag.getBoolean("ShowArmor"));
        // Goes through setCombatMode so stored values are wrapped; a missing key reads 0, guard
        // mode.
        setCombatMode(tag.getInt("CombatMode"));
        eatingTicks = tag.getInt("EatingTicks");
        pendingHeal = tag.getFloat("PendingHeal");
        // 进食中存档：读档后按“被打断”收尾，副手物品复原
        if (tag.contains("EatingDisplacedOffhand") || eatingTicks > 0) {
            // With the key missing this yields an empty stack, still non-null, so the first server
            // tick runs finishMeal, moving the saved meal from the offhand into the inventory.
            displacedOffhand = ItemStack.parseOptional(registryAccess(), tag.getCompound("EatingDisplacedOffhand"));
            eatingTicks = 0;
            pendingHeal = 0F;
        }
        // Cleared first so an absent or invalid entry leaves no work area.
        farmWorkArea = null;
        if (tag.contains("FarmWorkArea")) {
            CompoundTag area = tag.getCompound("FarmWorkArea");
            ResourceLocation dimension = ResourceLocation.tryParse(area.getString("Dimension"));
            int radius = area.getInt("Radius");
            // Radius must be 1 to 32; a stored radius of 40 or an unparsable dimension drops the
            // area entirely.
            if (dimension != null && radius >= 1 && radius <= 32) {
                farmWorkArea = new MindFarmWorkArea(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, dimension),
                        BlockPos.of(area.getLong("Anchor")), radius);
            }
        }
    }

    // --- 目标判定 ---

    private UUID mindId() {
        return MindIdentityManager.peekMindId(this);
    }

    private ServerPlayer favoredPlayer() {
        UUID mindId = mindId();
        return mindId == null || !(level() instanceof ServerLevel level) ? null
                : HivemindAIController.getFavoredPlayer(level, mindId);
    }

    /** 不会被她当作敌人的对象：主人、有羁绊的玩家、同一心智的心智娘与部属、创造/旁观玩家。 */
    private boolean isFriendly(LivingEntity other) {
        // Null and self count as friendly, which makes isValidTarget reject them.
        if (other == null || other == this) return true;
        UUID mindId = mindId();
        if (other instanceof ServerPlayer player) {
            ServerPlayer favored = favoredPlayer();
            // A player is spared if in creative or spectator mode, if favored by this mind, or if
            // bonded to it.
            return player.isCreative() || player.isSpectator()
                    || favored != null && favored.getUUID().equals(player.getUUID())
                    || mindId != null && HivemindAIController.hasProtectiveBond(player, mindId);
        }
        // Without a mind id no non-player is friendly.
        if (mindId == null) return false;
        // Another mind body is friendly only when it carries the same mind id.
        if (other instanceof HumanoidMindEntity) return mindId.equals(MindIdentityManager.peekMindId(other));
        return MindIdentityManager.isHelperForMind(other, mindId)
                || mindId.equals(MindAffiliationManager.getAffiliatedMindId(other));
    }

    private boolean isValidTarget(LivingEntity candidate, double range) {
        // Compares squared distances: a range of 32 allows up to 1024.
        return candidate != null && candidate.isAlive() && candidate.level() == level()
                && candidate.isAttackable() && distanceToSqr(candidate) <= range * range && !isFriendly(candidate);
    }

    /** 选敌：先还手，再替主人出头，主动模式下清剿附近的敌对怪物（孢子族群除外）。 */
    private LivingEntity chooseTarget() {
        int mode = getCombatMode();
        // Peaceful, sitting or sleeping bodies never pick a target, not even to retaliate.
        if (mode == COMBAT_PEACEFUL || isSitting() || isSleeping()) return null;
        LivingEntity attacker = getLastHurtByMob();
        // Retaliation comes first and also applies in passive mode.
        if (isValidTarget(attacker, 32.0D)) return attacker;
        if (mode == COMBAT_PASSIVE) return null;
        ServerPlayer favored = favoredPlayer();
        // She defends the favored player only within 32 blocks on the same level: first whoever
        // hurt them, then whatever they last hit.
        if (favored != null && favored.level() == level() && distanceToSqr(favored) <= 32.0D * 32.0D) {
            LivingEntity threat = favored.getLastHurtByMob();
            if (isValidTarget(threat, 32.0D)) return threat;
            LivingEntity prey = favored.getLastHurtMob();
            if (isValidTarget(prey, 32.0D)) return prey;
        }
        // Guard mode stops here; only aggressive mode hunts.
        if (mode != COMBAT_AGGRESSIVE) return null;
        LivingEntity nearest = null;
        // The box is inflated by 16, then isValidTarget trims it to a 16-block sphere; spore
        // entities are left out.
        for (LivingEntity candidate : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(16.0D),
                entity -> entity instanceof Enemy && !HiveBrain.isSporeEntity(entity))) {
            // Keeps the nearest visible candidate by squared distance.
            if (isValidTarget(candidate, 16.0D) && hasLineOfSight(candidate)
                    && (nearest == null || distanceToSqr(candidate) < distanceToSqr(nearest))) {
                nearest = candidate;
            }
        }
        return nearest;
    }

    /** 待命：原地坐下，不走动。 */
    private static final class StandbyGoal extends Goal {
        private final HumanoidMindEntity mind;

        StandbyGoal(HumanoidMindEntity mind) {
            this.mind = mind;
            setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Lets go while riding or in water so she is not pinned in place there.
            return mind.isSitting() && !mind.isPassenger() && !mind.isInWater();
        }

        @Override
        public void start() {
            mind.getNavigation().stop();
        }

        @Override
        public void tick() {
            // Clears navigation every tick so any path started elsewhere is cancelled while she
            // sits.
            mind.getNavigation().stop();
        }
    }

    /** 跟随最受青睐的玩家；一起走过的路计入人形化的“陪伴”进度。 */
    private static final class FollowFavoredGoal extends Goal {
        private final HumanoidMindEntity mind;
        private ServerPlayer owner;
        private int searchCooldown;
        private int repathTicks;
        /**
         * Horizontal distance walked since the last humanization report.
         */
        private double walked;
        private double lastX, lastZ;

        FollowFavoredGoal(HumanoidMindEntity mind) {
            this.mind = mind;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // The cooldown only counts down once the behavior checks pass, then allows a search
            // every fifth call.
            if (mind.getPrimaryBehavior() != MindPrimaryBehavior.FOLLOW || mind.isSitting() || mind.isPassenger()
                    || mind.isSleeping() || --searchCooldown > 0) return false;
            searchCooldown = 5;
            ServerPlayer favored = mind.favoredPlayer();
            if (favored == null || favored.isSpectator() || favored.level() != mind.level()
                    || mind.distanceToSqr(favored) < FOLLOW_START_DISTANCE * FOLLOW_START_DISTANCE) return false;
            owner = favored;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // Keeps following until she is within 3 blocks, so she does not stop and restart at a
            // single threshold.
            return owner != null && owner.isAlive() && owner.level() == mind.level()
                    && mind.getPrimaryBehavior() == MindPrimaryBehavior.FOLLOW && !mind.isSitting() && !mind.isPassenger()
                    && mind.distanceToSqr(owner) > FOLLOW_STOP_DISTANCE * FOLLOW_STOP_DISTANCE;
        }

        @Override
        public void start() {
            repathTicks = 0;
            walked = 0.0D;
            lastX = mind.getX();
            lastZ = mind.getZ();
        }

        @Override
        public void stop() {
            // Reports the leftover partial distance below 1 block when following ends.
            if (owner != null && walked > 0.0D) MindHumanizationService.onWalk(mind, owner, walked);
            owner = null;
            mind.getNavigation().stop();
        }

        @Override
        public void tick() {
            mind.getLookControl().setLookAt(owner, 10.0F, mind.getMaxHeadXRot());
            // Repaths every 10 ticks; the config speed is used when present, else 1.25.
            if (--repathTicks <= 0) {
                repathTicks = 10;
                double speed = HiveConfig.MIND_GIRL_FOLLOW_SPEED != null ? HiveConfig.MIND_GIRL_FOLLOW_SPEED.get() : 1.25D;
                mind.getNavigation().moveTo(owner, speed);
            }
            double dx = mind.getX() - lastX, dz = mind.getZ() - lastZ;
            lastX = mind.getX();
            lastZ = mind.getZ();
            // Only X and Z count, so climbing or falling adds nothing.
            walked += Math.sqrt(dx * dx + dz * dz);
            if (walked >= 1.0D) {
                // Each report is capped at 2 blocks: a 3.5-block jump in one tick reports 2 and
                // the rest is discarded.
                MindHumanizationService.onWalk(mind, owner, Math.min(walked, 2.0D));
                walked = 0.0D;
            }
        }
    }

    /** 按战斗模式选敌的目标 goal。 */
    private static final class GuardTargetGoal extends Goal {
        private final HumanoidMindEntity mind;
        private LivingEntity candidate;
        private int searchCooldown;

        GuardTargetGoal(HumanoidMindEntity mind) {
            this.mind = mind;
            setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            // Picking a target runs on every fifth call to limit entity scans.
            if (--searchCooldown > 0) return false;
            searchCooldown = 5;
            candidate = mind.chooseTarget();
            return candidate != null;
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity target = mind.getTarget();
            // Keeping a target uses 40 blocks against the 32 used to pick one, so a foe stepping
            // just out of range is not dropped; passive mode still keeps it.
            return target != null && mind.getCombatMode() != COMBAT_PEACEFUL && !mind.isSitting()
                    && mind.isValidTarget(target, 40.0D);
        }

        @Override
        public void start() {
            mind.setTarget(candidate);
        }

        @Override
        public void stop() {
            candidate = null;
            // Clearing the target on stop leaves no stale target for the combat goals.
            mind.setTarget(null);
        }
    }
}
