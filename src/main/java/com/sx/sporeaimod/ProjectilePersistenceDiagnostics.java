/*
 * Logs one warning for each server-side AbstractArrow whose pickup item origin is still empty once
 * it has ticked at least once. onEntityJoin records a filtered stack trace for newly spawned, not
 * disk-loaded projectiles that are empty when they arrive. onEntityTick takes that trace at the
 * first eligible tick and logs it with the projectile's type, owner, dimension and position. Both
 * shared collections hold projectiles weakly, so their entries can be collected once nothing else
 * references the entity.
 */
package com.sx.sporeaimod;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Diagnostic-only listener for projectile entities whose persistent pickup item
 * origin is empty.
 *
 * The listener does not clone, copy NBT, prevent save, or change entity state.
 * It reports each such projectile once, after its first server tick.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class ProjectilePersistenceDiagnostics {
    /**
     * Projectiles already logged. add returning false is what limits output to one warning per
     * instance, and the weak keys let dropped projectiles be collected without explicit removal.
     */
    private static final Set<AbstractArrow> REPORTED =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * Join-time stack traces waiting for the projectile's first eligible tick. Only onEntityJoin
     * fills this map and only onEntityTick empties it.
     */
    private static final Map<AbstractArrow, String> PENDING_CREATION_TRACES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ProjectilePersistenceDiagnostics() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only fresh server-side spawns get a trace, since a projectile loaded from a save has no
        // spawning call path to capture.
        if (event.getLevel().isClientSide() || event.loadedFromDisk()) {
            return;
        }

        if (event.getEntity() instanceof AbstractArrow projectile) {
            if (!projectile.getPickupItemStackOrigin().isEmpty()) {
                return;
            }

            // The trace is captured here, while the spawning code is still on the stack; by the
            // first tick that call path is gone.
            PENDING_CREATION_TRACES.put(projectile, captureCreationTrace());
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof AbstractArrow projectile)
                || projectile.level().isClientSide()) {
            return;
        }

        // Wait until normal entity construction and the first tick of the join have
        // completed. Diagnose only the server-side entity instance that remained empty.
        if (projectile.tickCount < 1) {
            return;
        }

        // The trace is removed before the emptiness check, so it never lingers whether or not this
        // tick ends up logging.
        String creationTrace = PENDING_CREATION_TRACES.remove(projectile);

        if (!projectile.getPickupItemStackOrigin().isEmpty()) {
            return;
        }

        if (!REPORTED.add(projectile)) {
            return;
        }

        Entity owner = projectile.getOwner();
        ResourceLocation projectileId =
                BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType());
        ResourceLocation ownerId = owner == null
                ? null
                : BuiltInRegistries.ENTITY_TYPE.getKey(owner.getType());

        // A null trace means the projectile was not empty when it joined, was loaded from disk, or
        // had its trace taken on an earlier tick; the placeholder text is logged in its place.
        Sporeai.LOGGER.warn(
                "[ProjectilePersistence] empty pickup stack after first server tick: " +
                "projectile={} class={} uuid={} owner={} ownerClass={} ownerUuid={} " +
                "dimension={} pos={} tickCount={} creationTrace={}",
                projectileId,
                projectile.getClass().getName(),
                projectile.getUUID(),
                ownerId,
                owner == null ? "<none>" : owner.getClass().getName(),
                owner == null ? "<none>" : owner.getUUID(),
                projectile.level().dimension().location(),
                projectile.blockPosition(),
                projectile.tickCount,
                creationTrace == null
                        ? "<not-empty-on-join-or-loaded-from-disk>"
                        : creationTrace
        );
    }

    private static String captureCreationTrace() {
        // Walks the current thread's frames from the innermost outward. It drops getStackTrace's
        // own frame, this class, event-bus dispatch and method-handle plumbing, then keeps the
        // first 36 remaining frames. These are joined as, e.g., "Spawner.fire(Spawner.java:40) <-
        // Goal.tick(Goal.java:12)".
        return Arrays.stream(Thread.currentThread().getStackTrace())
                .filter(frame -> !frame.getClassName().equals(Thread.class.getName()))
                .filter(frame -> !frame.getClassName()
                        .equals(ProjectilePersistenceDiagnostics.class.getName()))
                .filter(frame -> !frame.getClassName().startsWith("net.neoforged.bus."))
                .filter(frame -> !frame.getClassName().startsWith("java.lang.invoke."))
                .limit(36)
                .map(StackTraceElement::toString)
                .collect(Collectors.joining(" <- "));
    }
}
