package com.sx.sporeaimod;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TraceableEntity;
import net.neoforged.neoforge.entity.PartEntity;

/** Resolves the entity ultimately responsible for a damage source. */
public final class MindCombatSourceResolver {
    private MindCombatSourceResolver() {}

    /** Starts at the causing entity, or the direct one when absent, and follows owner and part-parent links. */
    public static Entity resolve(DamageSource source) {
        if (source == null) {
            return null;
        }
        return MindCombatSourceRules.resolve(source.getEntity(), source.getDirectEntity(), MindCombatSourceResolver::ownerOf);
    }

    private static Entity ownerOf(Entity source) {
        if (source instanceof TraceableEntity traceable) {
            return traceable.getOwner();
        }
        if (source instanceof PartEntity<?> part) {
            return part.getParent();
        }
        return null;
    }
}
