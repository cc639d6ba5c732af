/*
 * Connects a drive to the mind it is bound to and lets MindGirlPowerSource produce rotation and
 * pay for load. Both public methods resolve the mind the same way. It must be a HumanoidMindEntity
 * found by the bound id, in the drive's own level, and within 32 blocks of the drive's block
 * centre. Otherwise sampling yields STOPPED and consuming pays 0, so a drive whose mind wanders
 * away or changes dimension stops and is billed nothing.
 */
package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindIdentityManager;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Couples a Mind Drive to its bound Mind-Girl and her nutrient account. */
public final class MindDrivePowerService {
    /**
     * Squared distance of 32 blocks, measured to the drive's block centre.
     */
    private static final double MAX_MIND_DISTANCE_SQR = 32.0 * 32.0;

    private MindDrivePowerService() {
    }

    public static MindGeneratorOutput sample(ServerLevel driveLevel,
                                             BlockPos drivePos,
                                             UUID boundMindId,
                                             boolean reversed) {
        HumanoidMindEntity mind = resolveConnectedMind(driveLevel, drivePos, boundMindId);
        if (mind == null) {
            return MindGeneratorOutput.STOPPED;
        }
        MindPowerSnapshot nativePower = MindGirlPowerSource.bind(mind).sample();
        // Speed is fixed at 32 rpm, negated when reversed. For example, a sampled 4096 SU becomes
        // 128 SU of base capacity per rpm at -32 or +32.
        return MindGeneratorOutput.fromNativePower(nativePower, reversed ? -32.0f : 32.0f);
    }

    public static int consumeForLoad(ServerLevel driveLevel,
                                     BlockPos drivePos,
                                     UUID boundMindId,
                                     int requestedNutrients) {
        if (requestedNutrients <= 0) {
            return 0;
        }
        HumanoidMindEntity mind = resolveConnectedMind(driveLevel, drivePos, boundMindId);
        if (mind == null) {
            return 0;
        }
        // Returns only what was actually debited, which may be less than requested or 0.
        return MindGirlPowerSource.bind(mind).consumeForLoad(requestedNutrients);
    }

    private static HumanoidMindEntity resolveConnectedMind(ServerLevel driveLevel,
                                                           BlockPos drivePos,
                                                           UUID boundMindId) {
        if (driveLevel == null || drivePos == null || boundMindId == null) {
            return null;
        }
        Entity entity = MindIdentityManager.findMindEntity(driveLevel.getServer(), boundMindId);
        if (!(entity instanceof HumanoidMindEntity mind)) {
            return null;
        }
        // Levels are compared by reference, so a mind in another dimension counts as disconnected.
        if (mind.level() != driveLevel
                || mind.distanceToSqr(Vec3.atCenterOf(drivePos)) > MAX_MIND_DISTANCE_SQR) {
            return null;
        }
        return mind;
    }
}
