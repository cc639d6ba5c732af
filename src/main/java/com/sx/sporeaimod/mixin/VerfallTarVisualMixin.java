/*
 * Moves the origin of each particle that a TarBall's makeBile spawns by the offset
 * VerfallEffectVisual.tarOffset gives for that ball, on the client only.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.VerfallEffectVisual;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Projectile.TarBall",remap = false)
public abstract class VerfallTarVisualMixin {
    @ModifyArgs(
            method = "makeBile",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"
            ),
            require = 1
    )
    private void spore_ai$origin(Args args) {
        Projectile ball = (Projectile) (Object) this;
        // Calls on the server keep the native particle position.
        if (!ball.level().isClientSide) return;

        Vec3 offset = VerfallEffectVisual.tarOffset(ball);
        // addParticle takes (options, x, y, z, dx, dy, dz). Only indexes 1 to 3, the position, are
        // shifted; the particle type and velocity stay as they are.
        args.set(1, (Double) args.get(1) + offset.x);
        args.set(2, (Double) args.get(2) + offset.y);
        args.set(3, (Double) args.get(3) + offset.z);
    }
}
