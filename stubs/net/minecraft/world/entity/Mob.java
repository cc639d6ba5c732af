// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.Mob, a living entity with AI goals, controls, navigation and a target; it saves its hand and armour items.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
    private static final EquipmentSlot[] HAND_SLOTS = {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        if (level != null && !level.isClientSide) registerGoals();
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new PathNavigation(this, level);
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public Sensing getSensing() {
        return sensing;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    /**
     * Always false here; vanilla reports whether a leash holder is set.
     */
    public boolean isLeashed() {
        return false;
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0D);
    }

    /** A right-click reaches mobInteract (leashes, name tags and spawn eggs are not handled here). */
    @Override
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        if (!isAlive()) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.world.InteractionResult result = mobInteract(player, hand);
        return result.consumesAction() ? result : super.interact(player, hand);
    }

    protected net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public int getMaxHeadXRot() {
        return 40;
    }

    public boolean doHurtTarget(Entity target) {
        if (!(target instanceof LivingEntity living) || !living.isAlive()) return false;
        // Health is cut directly, skipping hurt, its damage events, armour and knockback, which
        // vanilla's attack goes through.
        living.setHealth(living.getHealth() - (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        living.setLastHurtByMob(this);
        living.hurtTime = living.hurtDuration = 10;
        if (living.isDeadOrDying()) living.die(new net.minecraft.world.damagesource.DamageSource("mob", this, this));
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        if (!noAi && level() != null && !level().isClientSide && isAlive()) {
            sensing.tick();
            targetSelector.tick();
            goalSelector.tick();
            navigation.tick();
            moveControl.tick();
            lookControl.tick();
        }
    }

    /** Vanilla's save: the armour (feet to head) and the hands (main, off), an empty compound for an empty slot. */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Drop chances, loot pickup, handedness and leash data are not saved here, unlike vanilla.
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.put("ArmorItems", saveItems(ARMOR_SLOTS));
        tag.put("HandItems", saveItems(HAND_SLOTS));
        if (noAi) tag.putBoolean("NoAI", true);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.persistenceRequired = tag.getBoolean("PersistenceRequired");
        loadItems(tag, "ArmorItems", ARMOR_SLOTS);
        loadItems(tag, "HandItems", HAND_SLOTS);
        this.noAi = tag.getBoolean("NoAI");
    }

    private ListTag saveItems(EquipmentSlot[] slots) {
        ListTag list = new ListTag();
        for (EquipmentSlot slot : slots) {
            ItemStack stack = getItemBySlot(slot);
            list.add(stack.isEmpty() ? new CompoundTag() : stack.save(registryAccess()));
        }
        return list;
    }

    private void loadItems(CompoundTag tag, String key, EquipmentSlot[] slots) {
        if (!tag.contains(key, Tag.TAG_LIST)) return;
        ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
        for (int i = 0; i < slots.length; i++) setItemSlot(slots[i], ItemStack.parseOptional(registryAccess(), list.getCompound(i)));
    }
}
