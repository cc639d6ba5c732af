/*
 * Draws a purple tether from each of a boss's arms to the entity held on that side. For each side
 * it reads the held entity id by reflection and skips the side unless that entity is alive and
 * riding the boss. It builds a start point at the shoulder, rotated by body yaw, and an end point
 * at 45% of the victim's height, relative to the boss. It then emits a sagging, tapering ribbon as
 * two perpendicular planes of 33 samples in the leash render type.
 */
package com.sx.sporeaimod;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class KrakenGraspVisual {
    static void render(LivingEntity boss, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) throws ReflectiveOperationException {
        for (boolean left : new boolean[] { false, true }) {
            int victimId = ((Number) boss.getClass().getMethod(left ? "getLeftArmEntity" : "getRightArmEntity").invoke(boss)).intValue();
            Entity victim = boss.level().getEntity(victimId);
            // The held entity must be riding this boss; an id that points elsewhere does not draw
            // a tether.
            if (victim == null || victim == boss || !victim.isAlive() || victim.getVehicle() != boss) continue;
            Vec3 start = new Vec3(left ? 0.48D : -0.48D, 1.55D, 0.0D).yRot((float) Math.toRadians(-boss.yBodyRot));
            Vec3 end = victim.getPosition(partialTick).add(0.0D, victim.getBbHeight() * 0.45D, 0.0D).subtract(boss.getPosition(partialTick));
            // Tethers longer than 64 blocks are skipped.
            if (end.lengthSqr() > 64.0D * 64.0D) continue;
            VertexConsumer vertex = buffers.getBuffer(RenderType.leash());
            Matrix4f matrix = poseStack.last().pose();
            for (int plane = 0; plane < 2; plane++) for (int step = 0; step <= 32; step++) {
                // The second plane walks the samples from victim back to arm, so the strip
                // continues from where the first pass ended.
                int i = plane == 0 ? step : 32 - step; double t = i / 32.0D;
                // The sag is zero at both ends and reaches 0.35 blocks at the midpoint, where
                // t=0.5 gives sin(π/2)=1.
                Vec3 point = start.lerp(end, t).add(0.0D, -Math.sin(t * Math.PI) * 0.35D, 0.0D);
                // The radius tapers from 0.10 at the arm to 0.06 at the victim. Alternating 1.0
                // and 0.8 tint on even and odd samples gives a banded look.
                float radius = (float) (0.10D - t * 0.04D), tint = i % 2 == 0 ? 1F : 0.8F;
                for (int side : new int[] { -1, 1 })
                    vertex.addVertex(matrix, (float) point.x + (plane == 0 ? radius * side : 0F), (float) point.y + (plane == 1 ? radius * side : 0F), (float) point.z)
                            .setColor(0.37F * tint, 0.28F * tint, 0.45F * tint, 1.0F).setLight(light);
            }
        }
    }
}
