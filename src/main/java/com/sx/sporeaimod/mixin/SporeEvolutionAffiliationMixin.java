/*
 * In the Evolve method of three infected classes, the Level.addFreshEntity call is replaced by
 * MindLineageManager.spawnEvolvedReplacement. It receives the evolving entity as the source and
 * the new entity as the replacement. Its boolean goes back to Evolve as the spawn result. Because
 * require is 0, a missing target class or call site does not stop loading.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Preserves the exact ancestor lineage across the official Evolve() upgrades. */
@Pseudo
@Mixin(targets = {
        "com.Harbinger.Spore.Sentities.BasicInfected.InfectedPillager",
        "com.Harbinger.Spore.Sentities.BasicInfected.InfectedPlayer",
        "com.Harbinger.Spore.Sentities.BasicInfected.InfectedWanderingTrader"
}, remap = false)
public abstract class SporeEvolutionAffiliationMixin {

    // This is the full descriptor of Evolve: it takes an Infected, a List and a ScamperVariants
    // and returns void. It has to match exactly, because with require = 0 a mismatch leaves the
    // spawn unredirected without any error.
    private static final String EVOLVE =
            "Evolve(Lcom/Harbinger/Spore/Sentities/BaseEntities/Infected;"
                    + "Ljava/util/List;Lcom/Harbinger/Spore/Sentities/Variants/ScamperVariants;)V";

    @Redirect(method = EVOLVE,
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/world/level/Level;addFreshEntity("
                               + "Lnet/minecraft/world/entity/Entity;)Z"),
              require = 0, remap = false)
    private boolean spore_ai$inheritEvolution(Level level, Entity replacement) {
        // Casting this through Object gives the mixed-in entity, which is the one running Evolve.
        return MindLineageManager.spawnEvolvedReplacement(level, (Entity) (Object) this,
                replacement);
    }
}
