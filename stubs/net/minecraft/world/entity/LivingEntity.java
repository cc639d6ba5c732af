// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.LivingEntity, an entity with health, equipment, effects, attributes and animation state.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    private LivingEntity lastHurtByMob;
    private LivingEntity lastHurtMob;
    private Optional<BlockPos> sleepingPos = Optional.empty();
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    protected boolean jumping;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float oAttackAnim;
    public float attackAnim;
    public float xxa;
    public float zza;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    // --- health ---

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        // Only the lower bound is kept here; vanilla also caps absorption at the entity's maximum
        // absorption.
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
    }

    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public void setLastHurtMob(Entity entity) {
        this.lastHurtMob = entity instanceof LivingEntity living ? living : null;
    }

    public void heal(float amount) {
        // No heal event is posted here, unlike NeoForge, which can change or cancel the amount
        // first.
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public void die(net.minecraft.world.damagesource.DamageSource damageSource) {
        // Only the death event is posted; cancelling it changes nothing, and no drops or dead flag
        // follow as in vanilla.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, damageSource));
    }

    /** Vanilla's hurt: LivingIncomingDamageEvent (canceled: no damage), the attacker remembered, the health lost, LivingDamageEvent.Post, death at no health. */
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Armour, absorption, invulnerability ticks and knockback are not applied in this stub.
        if (level() == null || level().isClientSide || isRemoved() || isDeadOrDying()) return false;
        net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled()) return false;
        if (isSleeping()) stopSleeping();
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            attacker.setLastHurtMob(this);
        }
        hurtTime = hurtDuration = 10;
        setHealth(getHealth() - event.getAmount());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post(this, source, event.getAmount()));
        if (isDeadOrDying()) die(source);
        return true;
    }

    // --- attributes and effects ---

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        // Any attribute gets an instance at its default here; vanilla returns null for one the
        // entity's supplier lacks.
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return getAttribute(attribute).getValue();
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createLivingAttributes() {
        return net.minecraft.world.entity.ai.attributes.AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.KNOCKBACK_RESISTANCE);
    }

    public boolean canBeAffected(MobEffectInstance effect) {
        return true;
    }

    public boolean addEffect(MobEffectInstance effect) {
        if (!canBeAffected(effect)) return false;
        // A new effect simply replaces one of the same kind; vanilla merges it into the old one
        // and runs the added-effect hooks.
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    // --- equipment ---

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public HumanoidArm getMainArm() {
        // Fixed to the right arm here; vanilla mobs can be left-handed.
        return HumanoidArm.RIGHT;
    }

    // --- using items ---

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            this.useItem = stack;
            // A fixed 32 ticks here; vanilla takes the duration from the item stack.
            this.useItemRemaining = 32;
        }
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty() && useItemRemaining > 0;
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public void stopUsingItem() {
        this.useItem = ItemStack.EMPTY;
        this.useItemRemaining = 0;
    }

    public void swing(InteractionHand hand) {
        if (!swinging || swingTime >= 3 || swingTime < 0) {
            this.swingTime = -1;
            this.swinging = true;
            this.swingingArm = hand;
        }
    }

    // --- sleeping ---

    public Optional<BlockPos> getSleepingPos() {
        return sleepingPos;
    }

    public void setSleepingPos(BlockPos pos) {
        this.sleepingPos = Optional.of(pos);
    }

    public void clearSleepingPos() {
        this.sleepingPos = Optional.empty();
    }

    public boolean isSleeping() {
        return getSleepingPos().isPresent();
    }

    public void startSleeping(BlockPos pos) {
        if (isPassenger()) stopRiding();
        // Unlike vanilla, the bed is neither marked occupied here nor freed by stopSleeping.
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5D, pos.getY() + 0.6875D, pos.getZ() + 0.5D);
        setSleepingPos(pos);
        setDeltaMovement(Vec3.ZERO);
    }

    public void stopSleeping() {
        clearSleepingPos();
        setPose(Pose.STANDING);
    }

    public Direction getBedOrientation() {
        BlockPos pos = getSleepingPos().orElse(null);
        if (pos == null || level() == null) return null;
        BlockState state = level().getBlockState(pos);
        return state.getBlock() instanceof BedBlock ? state.getValue(BedBlock.FACING) : null;
    }

    // --- looking ---

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public boolean hasLineOfSight(Entity target) {
        if (target.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = target.getEyePosition();
        if (to.distanceTo(from) > 128.0D) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    // --- ticking and saving ---

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        oAttackAnim = attackAnim;
        if (swinging) {
            swingTime++;
            if (swingTime >= 6) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = swingTime / 6.0F;
        if (hurtTime > 0) hurtTime--;
        // At zero the item just stops being used; vanilla finishes using it and applies the item's
        // result.
        if (useItemRemaining > 0 && --useItemRemaining == 0) useItem = ItemStack.EMPTY;
        if (isDeadOrDying() && ++deathTime >= 20) remove(Entity.RemovalReason.KILLED);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        tag.putInt("HurtTime", hurtTime);
        tag.putInt("DeathTime", deathTime);
        getSleepingPos().ifPresent(pos -> {
            tag.putInt("SleepingX", pos.getX());
            tag.putInt("SleepingY", pos.getY());
            tag.putInt("SleepingZ", pos.getZ());
        });
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) this.health = tag.getFloat("Health");
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        this.hurtTime = tag.getInt("HurtTime");
        this.deathTime = tag.getInt("DeathTime");
        if (tag.contains("SleepingX")) setSleepingPos(new BlockPos(tag.getInt("SleepingX"), tag.getInt("SleepingY"), tag.getInt("SleepingZ")));
    }
}
