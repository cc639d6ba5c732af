// Stand-in for the Spore mod: com.Harbinger.Spore.Sentities.Organoids.Womb, the reconstructor (spore:reconstructor) that grows on biomass and gives birth to a calamity.
package com.Harbinger.Spore.Sentities.Organoids;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import com.Harbinger.Spore.Sentities.BaseEntities.Organoid;
import dev.sporeai.host.SporeEntities;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Womb extends Organoid {
    private static final EntityDataAccessor<Integer> COUNTER = SynchedEntityData.defineId(Womb.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BIOMASS = SynchedEntityData.defineId(Womb.class, EntityDataSerializers.INT);
    /** Ticks between its feeding rounds, the biomass it is born at, and the calamities it can give birth to. */
    private static final int FEEDING_TICKS = 100;
    private static final int FULL_BIOMASS = 100;
    private static final List<String> CALAMITIES = List.of("sieger", "howitzer", "stahl", "hohlfresser", "gazenbreacher", "hindenburg");

    public Womb(EntityType<? extends SporeEntities.SporeMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(COUNTER, 0);
        builder.define(BIOMASS, 0);
    }

    public int getBiomass() {
        return entityData.get(BIOMASS);
    }

    public void setBiomass(int value) {
        entityData.set(BIOMASS, value);
    }

    /** Its biomass and feeding counter are saved with it, as the game's entities save their own state. */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Biomass", getBiomass());
        tag.putInt("Counter", entityData.get(COUNTER));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setBiomass(tag.getInt("Biomass"));
        entityData.set(COUNTER, tag.getInt("Counter"));
    }

    /** Each feeding round it calls and assimilates the infected around it and grows by one biomass; full, it gives birth. */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        int counter = entityData.get(COUNTER);
        if (counter < FEEDING_TICKS) {
            entityData.set(COUNTER, counter + 1);
            return;
        }
        entityData.set(COUNTER, 0);
        CallNearbyInfected();
        AssimilateNearbyInfected();
        entityData.set(BIOMASS, getBiomass() + 1);
        if (getBiomass() >= FULL_BIOMASS) summon(this, false);
    }

    /** Infected within 16 blocks head for the womb. */
    public void CallNearbyInfected() {
        for (SporeEntities.SporeMob infected : level().getEntitiesOfClass(SporeEntities.SporeMob.class, getBoundingBox().inflate(16.0D),
                mob -> !(mob instanceof Organoid) && mob.isAlive())) {
            infected.getNavigation().moveTo(this, 1.0D);
        }
    }

    /** Infected touching the womb are absorbed, their health becoming its biomass. */
    public void AssimilateNearbyInfected() {
        for (SporeEntities.SporeMob infected : level().getEntitiesOfClass(SporeEntities.SporeMob.class, getBoundingBox().inflate(2.0D),
                mob -> !(mob instanceof Organoid) && mob.isAlive())) {
            setBiomass(getBiomass() + (int) infected.getHealth());
            infected.discard();
        }
    }

    /** The womb opens: a calamity takes its place. */
    public void summon(Entity origin, boolean earlyBirth) {
        String calamity = CALAMITIES.get(ThreadLocalRandom.current().nextInt(CALAMITIES.size()));
        Entity child = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("spore", calamity)).create(level());
        if (child == null) return;
        child.moveTo(origin.getX(), origin.getY(), origin.getZ(), origin.getYRot(), 0.0F);
        level().addFreshEntity(child);
        discard();
    }
}
