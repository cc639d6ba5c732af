/*
 * Draws the client-side electric arcs of the Verfall entity and computes an offset that pulls
 * young tar projectiles toward a model anchor. Beam events from beam are stored by owner UUID,
 * then render prunes them and draws either a full arc to the target or a small charge spark.
 * tarOffset records launch data once per projectile and scales its origin-to-anchor offset by a
 * weight on each call. Both caches are cleared whenever the client level object changes.
 */
package com.sx.sporeaimod;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class VerfallEffectVisual {
    private record Beam(int entityId, int targetId, UUID targetUuid, Vec3 destination, long tick) {}
    private record Launch(Vec3 origin, Vec3 offset, int tick, boolean falling, double groundY) {}
    private static final Map<UUID, Beam> BEAMS = new HashMap<>();
    private static final Map<Projectile, Launch> LAUNCHES = new WeakHashMap<>();
    private static Object world;

    /**
     * Compares by identity, so any new level instance, including null after leaving a world,
     * clears both caches and stale entity ids or projectiles never carry over.
     */
    private static void checkWorld() {
        Object next = Minecraft.getInstance().level;
        if (world != next) { world = next; BEAMS.clear(); LAUNCHES.clear(); }
    }

    /**
     * Interpolates body yaw and head yaw with rotLerp, which wraps angles, and pitch by the
     * partial tick, gets a local offset from VerfallEffectMath and adds it to the interpolated
     * position; partial 1.0 uses current-tick values.
     */
    public static Vec3 anchor(LivingEntity source, boolean electric, float partial) {
        VerfallEffectMath.Point p = VerfallEffectMath.anchor(
                electric, Mth.rotLerp(partial, source.yBodyRotO, source.yBodyRot),
                Mth.rotLerp(partial, source.yHeadRotO, source.yHeadRot),
                Mth.lerp(partial, source.xRotO, source.getXRot()));
        return source.getPosition(partial).add(p.x(), p.y(), p.z());
    }

    /**
     * Ignores the event unless the entity with that id exists on the client, is living, carries
     * the owner UUID and is registered as spore:verfall; a later event for the same owner replaces
     * the earlier one.
     */
    public static void beam(int id, UUID owner, int target, UUID targetUuid, Vec3 destination) {
        checkWorld();
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !(level.getEntity(id) instanceof LivingEntity entity)
                || !entity.getUUID().equals(owner)
                || !BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString().equals("spore:verfall")) return;
        BEAMS.put(owner, new Beam(id, target, targetUuid, destination, level.getGameTime()));
    }

    public static Vec3 tarOffset(Projectile ball) {
        checkWorld();
        if (!(ball.getOwner() instanceof LivingEntity owner) || !NativeYsmCalamityBridge.verfallReady(owner)) return Vec3.ZERO;
        Launch launch = LAUNCHES.get(ball);
        if (launch == null) {
            // Only capture a brand-new projectile. Falling back mid-flight would
            // treat its current position as the launch origin and snap to the model.
            if (ball.tickCount > 2) return Vec3.ZERO;
            Vec3 origin = ball.position().subtract(ball.getDeltaMovement());
            // Horizontal speed under 0.05 blocks per tick (0.05² = 0.0025) marks a dropped ball,
            // which uses the height-based weight instead of the age and distance one.
            boolean falling = ball.getDeltaMovement().horizontalDistanceSqr() < 0.0025;
            // The downward 128-block ray against block colliders and any fluid supplies the ground
            // height for the falling weight.
            double ground = ball.level().clip(new ClipContext(origin, origin.add(0.0, -128.0, 0.0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY,
                    ball)).getLocation().y;
            launch = new Launch(origin, anchor(owner, false, 1.0F).subtract(origin), ball.tickCount, falling, ground);
            LAUNCHES.put(ball, launch);
            if (Boolean.getBoolean("sporeai.ysmAnimationProbe"))
                LogUtils.getLogger()
                        .info("VERFALL_FX tar launch={} anchor={}", origin, origin.add(launch.offset()));
        }
        int age = ball.tickCount - launch.tick();
        double weight = launch.falling()
                ? VerfallEffectMath.fallingWeight(launch.origin().y, ball.getY(), launch.groundY())
                : VerfallEffectMath.launchWeight(age, ball.position().distanceTo(launch.origin()));
        // Thrown balls stop being offset after 20 ticks; once removed, the tickCount guard above
        // keeps them from being captured again, so they get zero.
        if (!launch.falling() && age > 20) LAUNCHES.remove(ball);
        return launch.offset().scale(weight);
    }

    public static void render(LivingEntity source, float partial, PoseStack poses, MultiBufferSource buffers) {
        checkWorld();
        long now = source.level().getGameTime();
        BEAMS.entrySet().removeIf(e -> now - e.getValue().tick() > 40);
        try {
            // The head getters are looked up on the source's runtime class; if any is missing, the
            // swallowed exception means nothing is drawn, though pruning above has already run.
            float electricalHead = ((Number)source.getClass().getMethod("getElectricalHead").invoke(source)).floatValue();
            if (electricalHead <= 0 || ((Number)source.getClass().getMethod("getElectricalHeadSegment").invoke(source)).intValue() < 7) return;
            Vec3 start = anchor(source, true, partial).subtract(source.getPosition(partial));
            Beam beam = BEAMS.get(source.getUUID());
            // The id check rejects a beam whose owner UUID now belongs to another entity instance,
            // and now >= tick skips beams stamped in the future.
            if (beam != null && beam.entityId() == source.getId() && now >= beam.tick()) {
                Entity target = source.level().getEntity(beam.targetId());
                // The live target, aimed at half its bounding-box height, is used only while its
                // id still resolves to the recorded UUID; otherwise the event's fixed destination
                // is used.
                Vec3 end = target != null && target.getUUID().equals(beam.targetUuid())
                        ? target.getPosition(partial).add(0, target.getBbHeight() * 0.5, 0)
                        : beam.destination();
                end = end.subtract(source.getPosition(partial));
                // Squared distances are compared, so arcs longer than 256 blocks are skipped.
                if (start.distanceToSqr(end) < 256 * 256) arc(start, end, now + partial, poses, buffers, 0.025F, 16);
                if (Boolean.getBoolean("sporeai.ysmAnimationProbe") && source.tickCount % 20 == 0)
                    LogUtils.getLogger().info("VERFALL_FX electric anchor={} target={}", start, end);
            } else if (((Number)source.getClass().getMethod("getCharge").invoke(source)).floatValue() > 0) {
                arc(start, start.add(0.08, 0.2, 0.0), now + partial, poses, buffers, 0.009F, 5);
            }
        } catch (ReflectiveOperationException ignored) {}
    }

    /**
     * Interpolates points along the line, jitters each with time-driven sine and cosine noise up
     * to 0.12 per axis, and emits two crossed quads per segment, one widened along x and one along
     * y.
     */
    private static void arc(Vec3 start, Vec3 end, double time, PoseStack poses, MultiBufferSource buffers,
                            float width, int segments) {
        VertexConsumer out = buffers.getBuffer(RenderType.lightning());
        Matrix4f matrix = poses.last().pose();
        Vec3 previous = start;
        for (int i = 1; i <= segments; i++) {
            // The envelope sin(πt) pins both ends: with 16 segments, i = 8 gives t = 0.5 and full
            // jitter, while i = 16 gives t = 1 and essentially none.
            double t = (double) i / segments, envelope = Math.sin(Math.PI * t);
            Vec3 next = start.lerp(end, t).add(
                    Math.sin(i * 9.7 + time * 1.9) * 0.12 * envelope,
                    Math.cos(i * 7.3 + time * 2.1) * 0.12 * envelope,
                    Math.sin(i * 5.3 + time) * 0.12 * envelope);
            for (int plane = 0; plane < 2; plane++) {
                Vec3 side = plane == 0 ? new Vec3(width, 0, 0) : new Vec3(0, width, 0);
                for (Vec3 p : List.of(previous.subtract(side), previous.add(side), next.add(side), next.subtract(side))) {
                    out.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z).setColor(1F, 0.91F, 0.58F, 0.92F);
                }
            }
            previous = next;
        }
    }
}
