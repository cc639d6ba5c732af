/*
 * Teleports a live Mind entity next to a player who is allowed to command it and reports the
 * outcome as a MindGirlRecallResult. recallAuthorized checks its arguments, asks mayRecall for
 * permission, and rejects archived, dead, dormant or recovering minds using world data read from
 * the overworld whatever dimension the player is in. It then finds the entity, gets a standing
 * spot from findSafeDestination, clears the mind's tasks and activities, and teleports it into the
 * player's level.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Safe recall of a Mind to an authorized player. */
public final class MindGirlRecallService {
    /**
     * Candidates are tried in this order: the two-block ring (cardinals, then diagonals), then
     * adjacent cardinals, and the player's own column last.
     */
    private static final int[][] HORIZONTAL_OFFSETS = {
            {2, 0}, {-2, 0}, {0, 2}, {0, -2}, {2, 2}, {2, -2},
            {-2, 2}, {-2, -2}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {0, 0}
    };
    /**
     * The outer loop runs over these heights, so all 13 horizontal offsets are tried at the
     * player's level before one block up, then one down, giving at most 65 candidates.
     */
    private static final int[] VERTICAL_OFFSETS = {0, 1, -1, 2, -2};

    private MindGirlRecallService() {}

    public static MindGirlRecallResult recallAuthorized(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) return MindGirlRecallResult.NOT_AVAILABLE;
        if (!mayRecall(player, mindId)) return MindGirlRecallResult.NOT_AUTHORIZED;

        HiveWorldData hive = HiveWorldData.get(player.server.overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(player.server.overworld());
        if (multi.isArchived(mindId) || hive.isPermanentlyDead(mindId)
                || hive.isMindGirlDormant(mindId) || hive.isNativeTumorRecovery(mindId)
                || hive.isNativeRecoveryActive(mindId)) {
            return MindGirlRecallResult.NOT_AVAILABLE;
        }

        Entity entity = MindIdentityManager.findMindEntity(player.server, mindId);
        // A missing entity also fails the instanceof test, so null is covered here.
        if (!(entity instanceof HumanoidMindEntity mind) || !mind.isAlive()) {
            return MindGirlRecallResult.NOT_AVAILABLE;
        }

        // The search runs before any state is changed, so a failed search leaves the mind's tasks
        // untouched.
        Vec3 destination = findSafeDestination(player.serverLevel(), player, mind);
        if (destination == null) return MindGirlRecallResult.NO_SAFE_POSITION;

        // Release any crank task and current activity before teleporting.
        MindCrankTaskService.continueStanding(mindId);
        MindCrankTaskService.clear(mindId);
        mind.clearFarmWorkArea();
        mind.abortCurrentEating();
        if (mind.isSleeping()) mind.stopSleeping();
        if (mind.isPassenger()) mind.stopRiding();
        mind.setTarget(null);
        mind.getNavigation().stop();
        mind.setDeltaMovement(Vec3.ZERO);
        mind.setCrankWorking(false);
        mind.setSitting(false);
        mind.setPrimaryBehavior(MindPrimaryBehavior.FOLLOW);
        // The empty flag set makes the coordinates absolute. Yaw is the player's yaw plus half a
        // turn, and pitch is level.
        boolean teleported = mind.teleportTo(player.serverLevel(), destination.x, destination.y,
                destination.z, Set.of(), player.getYRot() + 180F, 0F);
        // At this point the mind's tasks are already cleared, even if the teleport fails.
        return teleported ? MindGirlRecallResult.SUCCESS : MindGirlRecallResult.NO_SAFE_POSITION;
    }

    private static boolean mayRecall(ServerPlayer player, UUID mindId) {
        HiveWorldData hive = HiveWorldData.get(player.server.overworld());
        // Unknown IDs are refused even for players who may manage permissions.
        if (!hive.getKnownMindIds().contains(mindId)) return false;
        // Players who may manage permissions may recall any known mind.
        if (MindAIProfilePermissionService.canManagePermissions(player)) return true;
        UUID favored = hive.getFavoredPlayer(mindId);
        // The fallback applies only to a primary mind with no favored player of its own: current
        // favored first, then the first master.
        if (favored == null && hive.isPrimaryMind(mindId)) {
            favored = hive.getCurrentFavored();
            if (favored == null) {
                favored = hive.getFirstMaster();
            }
        }
        // If no favored player was resolved, this compares against null and yields false.
        return player.getUUID().equals(favored);
    }

    /** Finds a standing position near the player with a sturdy floor, no collision and no liquid. */
    private static Vec3 findSafeDestination(ServerLevel level, ServerPlayer player, HumanoidMindEntity mind) {
        BlockPos origin = player.blockPosition();
        double halfWidth = mind.getBbWidth() / 2.0D;
        for (int vertical : VERTICAL_OFFSETS) {
            for (int[] horizontal : HORIZONTAL_OFFSETS) {
                BlockPos feet = origin.offset(horizontal[0], vertical, horizontal[1]);
                // The floor block must be above the minimum build height and the body must end
                // below the maximum. With a minimum of -64, feet at -64 are skipped.
                if (feet.getY() <= level.getMinBuildHeight()
                        || feet.getY() + mind.getBbHeight() >= level.getMaxBuildHeight()) continue;
                if (!level.getWorldBorder().isWithinBounds(feet)) continue;
                BlockPos floor = feet.below();
                if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) continue;
                // The mind is centered in the block column, and the box spans its width around
                // that center.
                double x = feet.getX() + 0.5D;
                double y = feet.getY();
                double z = feet.getZ() + 0.5D;
                AABB box = new AABB(x - halfWidth, y, z - halfWidth,
                        x + halfWidth, y + mind.getBbHeight(), z + halfWidth);
                if (level.noCollision(mind, box) && !level.containsAnyLiquid(box)) {
                    return new Vec3(x, y, z);
                }
            }
        }
        // This null result becomes NO_SAFE_POSITION in recallAuthorized.
        return null;
    }
}
