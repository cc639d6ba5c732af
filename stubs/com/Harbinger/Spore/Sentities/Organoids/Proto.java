// Stand-in for the Spore mod: com.Harbinger.Spore.Sentities.Organoids.Proto, the hivemind's core organoid (spore:proto).
package com.Harbinger.Spore.Sentities.Organoids;

import com.Harbinger.Spore.Sentities.BaseEntities.Organoid;
import dev.sporeai.host.SporeEntities;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Proto extends Organoid {
    public Proto(EntityType<? extends SporeEntities.SporeMob> type, Level level) {
        super(type, level);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
    }

    /** Spore's call for help: a verva pod joins the level beside the core (nothing in the start calls it). */
    public void SummonHelpers() {
        Entity pod = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("spore", "verva")).create(level());
        if (pod == null) return;
        pod.moveTo(getX(), getY(), getZ(), getYRot(), 0.0F);
        level().addFreshEntity(pod);
    }
}
