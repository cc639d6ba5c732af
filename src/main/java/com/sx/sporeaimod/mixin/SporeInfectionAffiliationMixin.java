/*
 * Spawns in Spore's Infection handler are routed through MindLineageManager.inheritInfected. In
 * onEntityDeath, each addFreshEntity call gives the entity from the death source as the lineage
 * source. The tryToMakeChild call there is wrapped so its entity argument is staged with that same
 * source before the native method runs. Inside tryToMakeChild, the spawned baby inherits from the
 * method's adult argument.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Direct and baby conversions inherit the lineage of their source. */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sevents.Infection", remap = false)
public abstract class SporeInfectionAffiliationMixin {

    /**
     * This descriptor of the NeoForge death-event handler is shared by both onEntityDeath
     * redirects.
     */
    private static final String ON_DEATH =
            "onEntityDeath(Lnet/neoforged/neoforge/event/entity/living/"
                    + "LivingDeathEvent;)V";

    /**
     * This shadows the real static method. The thrown body exists only so the class compiles;
     * calls from the redirect below reach the native tryToMakeChild.
     */
    @Shadow
    public static boolean tryToMakeChild(LivingEntity entityLiving,
                                         ServerLevel level) {
        throw new AssertionError();
    }

    /**
     * require = 3 makes loading fail unless this redirect applies at no fewer than three
     * addFreshEntity calls in onEntityDeath.
     */
    @Redirect(method = ON_DEATH,
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity("
                               + "Lnet/minecraft/world/entity/Entity;)Z"),
              require = 3, remap = false)
    private static boolean spore_ai$inheritAdultConversion(ServerLevel level,
                                                           Entity child,
                                                           LivingDeathEvent event) {
        // The trailing LivingDeathEvent parameter captures the handler's own argument, which is
        // how the redirect reaches the damage source. The entity that inheritInfected returns is
        // the one that gets added.
        return level.addFreshEntity(MindLineageManager.inheritInfected(
                event.getSource().getEntity(), child));
    }

    @Redirect(method = ON_DEATH,
              at = @At(value = "INVOKE",
                       target = "Lcom/Harbinger/Spore/Sevents/Infection;"
                               + "tryToMakeChild(Lnet/minecraft/world/entity/"
                               + "LivingEntity;Lnet/minecraft/server/level/"
                               + "ServerLevel;)Z"),
              require = 1, remap = false)
    private static boolean spore_ai$stageBabyConversionSource(
            LivingEntity child, ServerLevel level, LivingDeathEvent event) {
        // The result of inheritInfected is not used here. The argument entity is staged with the
        // killer's lineage first, and the native tryToMakeChild is then called with the original
        // arguments.
        MindLineageManager.inheritInfected(event.getSource().getEntity(), child);
        return tryToMakeChild(child, level);
    }

    @Redirect(method = "tryToMakeChild(Lnet/minecraft/world/entity/LivingEntity;"
                    + "Lnet/minecraft/server/level/ServerLevel;)Z",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity("
                               + "Lnet/minecraft/world/entity/Entity;)Z"),
              require = 1, remap = false)
    private static boolean spore_ai$inheritBabyConversion(ServerLevel level,
                                                          Entity baby,
                                                          LivingEntity adult,
                                                          ServerLevel sourceLevel) {
        // adult and sourceLevel capture tryToMakeChild's own parameters. The baby inherits from
        // adult, and the entity returned by inheritInfected is the one spawned.
        return level.addFreshEntity(
                MindLineageManager.inheritInfected(adult, baby));
    }
}
