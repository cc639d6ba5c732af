/*
 * Server-side entry points that change or read a mind's primary behavior. Player-driven methods
 * first resolve the entity id through resolveAuthorized, which needs a live mind in the player's
 * level with a known mind id that the player is allowed to act for. They then apply the change
 * through transition. selectForCrank and standbyAfterCrankStop skip authorization and act directly
 * on the mind they are given.
 */
package com.sx.sporeaimod.behavior;

import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindActionAuthority;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class MindPrimaryBehaviorService {
    private MindPrimaryBehaviorService() {}

    public static boolean switchAuthorized(
        ServerPlayer player,
        int entityId,
        MindPrimaryBehavior next
    ) {
        Resolved resolved = resolveAuthorized(player, entityId);

        // Resolution runs first, so a null behavior still returns false after the lookup and
        // nothing changes.
        if (resolved == null || next == null) return false;

        transition(resolved.mindId(), resolved.mind(), next);
        return true;
    }

    public static boolean followToPlayerAuthorized(ServerPlayer player, int entityId) {
        Resolved resolved = resolveAuthorized(player, entityId);
        if (resolved == null) return false;
        HumanoidMindEntity mind = resolved.mind();
        transition(resolved.mindId(), mind, MindPrimaryBehavior.FOLLOW);
        // Uses 1.25 when the config entry is absent.
        double speed = HiveConfig.MIND_GIRL_FOLLOW_SPEED != null
            ? HiveConfig.MIND_GIRL_FOLLOW_SPEED.get()
            : 1.25D;
        // Movement starts after transition because transition stops navigation.
        mind.getNavigation().moveTo(player, speed);
        return true;
    }

    public static void selectForCrank(HumanoidMindEntity mind) {
        if (mind == null) return;

        mind.getNavigation().stop();
        mind.setSitting(false);
        mind.setPrimaryBehavior(MindPrimaryBehavior.CRANK);
    }

    public static void standbyAfterCrankStop(HumanoidMindEntity mind) {
        if (mind == null) return;

        // Without a mind id the crank task cannot be cleared, but the working, sitting and
        // behavior flags are reset anyway.
        UUID mindId = MindIdentityManager.peekMindId(mind);

        if (mindId != null) MindCrankTaskService.clear(mindId);

        mind.setCrankWorking(false);
        mind.getNavigation().stop();
        mind.setSitting(true);
        mind.setPrimaryBehavior(MindPrimaryBehavior.STANDBY);
    }

    public static Snapshot snapshotAuthorized(ServerPlayer player, int entityId) {
        Resolved resolved = resolveAuthorized(player, entityId);
        if (resolved == null) return null;
        HumanoidMindEntity mind = resolved.mind();
        MindFarmWorkArea area = mind.getFarmWorkArea();
        // RESELECT when there is no area or it lies in another dimension, the live farm status
        // name while planting or harvesting, and READY otherwise.
        String farmState = area == null || !area.dimension().equals(mind.level().dimension()) ? "RESELECT" : (mind.getPrimaryBehavior() == MindPrimaryBehavior.PLANT || mind.getPrimaryBehavior() == MindPrimaryBehavior.HARVEST ? mind.getFarmStatus().name() : "READY");
        // With no area the anchor is null and the radius 0.
        return new Snapshot(entityId, mind.getUUID(), mind.getPrimaryBehavior(), area == null ? null : area.anchor(), area == null ? 0 : area.radius(), farmState);
    }

    private static Resolved resolveAuthorized(ServerPlayer player, int entityId) {
        // Negative entity ids are rejected before any lookup.
        if (player == null || entityId < 0) return null;

        Entity entity = player.level().getEntity(entityId);

        if (!(entity instanceof HumanoidMindEntity mind) || !mind.isAlive()) return null;

        UUID mindId = MindIdentityManager.peekMindId(mind);

        return mindId != null && MindActionAuthority.canExecuteWorldActions(player, mindId)
            ? new Resolved(mindId, mind)
            : null;
    }

    private static void transition(
        UUID mindId,
        HumanoidMindEntity mind,
        MindPrimaryBehavior next
    ) {
        // The current behavior is read before setPrimaryBehavior runs at the end, so a mind
        // leaving CRANK, or one with a leftover crank task, has that task cleared. Switching to
        // CRANK keeps it.
        if (
            next != MindPrimaryBehavior.CRANK
            && (
                mind.getPrimaryBehavior() == MindPrimaryBehavior.CRANK
                    || MindCrankTaskService.task(mindId) != null
            )
        ) {
            // For FOLLOW, continueStanding runs before the task is cleared.
            if (next == MindPrimaryBehavior.FOLLOW) {
                MindCrankTaskService.continueStanding(mindId);
            }

            MindCrankTaskService.clear(mindId);
        }

        mind.getNavigation().stop();
        // Sitting is set only for STANDBY; every other behavior stands the mind up.
        mind.setSitting(next == MindPrimaryBehavior.STANDBY);

        if (
            next == MindPrimaryBehavior.PLANT
                || next == MindPrimaryBehavior.HARVEST
        ) {
            // The area is re-anchored at the mind's current block with the configured radius. A
            // configured radius outside 1 to 32 makes the MindFarmWorkArea constructor throw here,
            // before the behavior changes.
            int farmRadius = HiveConfig.MIND_GIRL_FARM_RADIUS.get();
            mind.setFarmWorkArea(new MindFarmWorkArea(
                mind.level().dimension(),
                mind.blockPosition(),
                farmRadius
            ));
        }

        mind.setPrimaryBehavior(next);
    }

    /**
     * Values captured by snapshotAuthorized for one mind; bodyUuid is the entity UUID, not the
     * mind id.
     */
    public record Snapshot(
        int entityId,
        UUID bodyUuid,
        MindPrimaryBehavior behavior,
        BlockPos farmAnchor,
        int farmRadius,
        String farmState
    ) {}

    /**
     * Pairs the authorized mind id with its entity so callers need no second lookup.
     */
    private record Resolved(
        UUID mindId,
        HumanoidMindEntity mind
    ) {}
}
