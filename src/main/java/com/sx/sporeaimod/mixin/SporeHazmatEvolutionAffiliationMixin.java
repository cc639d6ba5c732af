/*
 * In InfectedHazmat's Evolve, the ServerLevel.addFreshEntity call is routed through
 * MindLineageManager.spawnEvolvedReplacement, with the Hazmat as the source and its boolean
 * returned to Evolve. The target here is the ServerLevel-owned addFreshEntity, not the Level one
 * used for the other three infected classes, so the two redirect targets cannot be swapped.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Preserves the exact ancestor lineage through InfectedHazmat's Evolve(). */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.BasicInfected.InfectedHazmat", remap = false)
public abstract class SporeHazmatEvolutionAffiliationMixin {

    private static final String EVOLVE =
            "Evolve(Lcom/Harbinger/Spore/Sentities/BaseEntities/Infected;"
                    + "Ljava/util/List;Lcom/Harbinger/Spore/Sentities/Variants/ScamperVariants;)V";

    /**
     * With require = 0, loading continues if InfectedHazmat or this call site is absent; in that
     * case the native spawn runs unchanged.
     */
    @Redirect(method = EVOLVE,
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity("
                               + "Lnet/minecraft/world/entity/Entity;)Z"),
              require = 0, remap = false)
    private boolean spore_ai$inheritHazmatEvolution(ServerLevel level,
                                                    Entity replacement) {
        return MindLineageManager.spawnEvolvedReplacement(level, (Entity) (Object) this,
                replacement);
    }
}
