/*
 * Serves player requests against a drive block entity that implements MindDriveBindingTarget:
 * listing nearby minds, binding one, unbinding, and flipping the direction. Each public method
 * first runs validateDrive. It rejects null input, a player more than 8 blocks from the block
 * centre, or a block entity that is not a binding target, and reports the reason as a Result.
 * snapshot and bind read the archived, dead and known-mind state from world data stored on the
 * overworld, whichever dimension the player is in.
 */
package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HiveWorldData;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.MultiMindWorldData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class MindDriveBindingService {
    public enum Result {
        SUCCESS,
        INVALID_REQUEST,
        DRIVE_NOT_FOUND,
        PLAYER_TOO_FAR,
        MIND_NOT_FOUND,
        MIND_UNAVAILABLE,
        MIND_WRONG_DIMENSION,
        MIND_TOO_FAR
    }

    public record Candidate(UUID mindId, String displayName) {
    }

    /**
     * Candidates are copied into an immutable list, and a null result becomes INVALID_REQUEST, so
     * consumers never see nulls in either field.
     */
    public record Snapshot(BlockPos drivePos,
                           UUID boundMindId,
                           boolean reversed,
                           List<Candidate> candidates,
                           Result result) {
        public Snapshot {
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
            result = result == null ? Result.INVALID_REQUEST : result;
        }
    }

    /**
     * Squared distance, so the limit is 8 blocks from the drive's block centre.
     */
    private static final double PLAYER_INTERACTION_RANGE_SQR = 64.0;
    /**
     * Squared distance of 32 blocks. Both listing and binding use it, so a mind shown in a
     * snapshot can still be bound if it has not moved away.
     */
    private static final double MANUAL_CANDIDATE_RANGE_SQR = 1_024.0;
    private static final int MAX_CANDIDATES = 32;

    private MindDriveBindingService() {
    }

    public static Snapshot snapshot(ServerPlayer player, BlockPos drivePos) {
        DriveValidation drive = validateDrive(player, drivePos);
        // A failed validation still yields a Snapshot that carries the failure code, with no bound
        // mind, no reversal and an empty list.
        if (drive.target() == null) {
            return new Snapshot(drivePos, null, false, List.of(), drive.result());
        }

        HiveWorldData hive = HiveWorldData.get(player.serverLevel().getServer().overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(player.serverLevel().getServer().overworld());
        Set<UUID> seen = new HashSet<>();
        List<Candidate> candidates = new ArrayList<>();
        // Only entities in the player's own level are scanned; minds in other dimensions never
        // appear as candidates.
        for (Entity entity : player.serverLevel().getAllEntities()) {
            if (!entity.isAlive() || !MindIdentityManager.isMindEntity(entity)
                    || entity.distanceToSqr(drivePos.getX() + 0.5, drivePos.getY() + 0.5, drivePos.getZ() + 0.5) > MANUAL_CANDIDATE_RANGE_SQR) {
                continue;
            }
            UUID mindId = MindIdentityManager.ensureMindId(entity);
            // The seen set keeps the first entity found for each mind id, so two bodies that
            // report the same id produce one entry.
            if (mindId == null || !seen.add(mindId)
                    || multi.isArchived(mindId) || hive.isPermanentlyDead(mindId)) {
                continue;
            }
            candidates.add(new Candidate(mindId, MindIdentityManager.getDisplayName(player.server, mindId)));
        }
        // Sorting by display name ignores case, and ties fall back to the UUID string, so the list
        // order is deterministic.
        candidates.sort(Comparator.comparing(Candidate::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(candidate -> candidate.mindId().toString()));
        // Truncation happens after sorting, so the 32 kept are the first alphabetically, not the
        // nearest.
        if (candidates.size() > MAX_CANDIDATES) {
            candidates = new ArrayList<>(candidates.subList(0, MAX_CANDIDATES));
        }
        return new Snapshot(drivePos, drive.target().getBoundMindId(), drive.target().isReversed(), candidates, Result.SUCCESS);
    }

    /**
     * The checks run from cheapest to most specific, and the first failure decides the code.
     * Unlike snapshot, this also requires the mind to be in the hive's known ids, so a listed
     * candidate can still be refused as MIND_UNAVAILABLE.
     */
    public static Result bind(ServerPlayer player, BlockPos drivePos, UUID mindId) {
        if (mindId == null) {
            return Result.INVALID_REQUEST;
        }
        DriveValidation drive = validateDrive(player, drivePos);
        if (drive.target() == null) {
            return drive.result();
        }
        Entity mind = MindIdentityManager.findMindEntity(player.server, mindId);
        if (mind == null) {
            return Result.MIND_NOT_FOUND;
        }
        if (!mind.isAlive()) {
            return Result.MIND_UNAVAILABLE;
        }
        // Levels are compared by reference, which distinguishes dimensions.
        if (mind.level() != player.serverLevel()) {
            return Result.MIND_WRONG_DIMENSION;
        }
        HiveWorldData hive = HiveWorldData.get(player.serverLevel().getServer().overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(player.serverLevel().getServer().overworld());
        if (!hive.getKnownMindIds().contains(mindId) || multi.isArchived(mindId) || hive.isPermanentlyDead(mindId)) {
            return Result.MIND_UNAVAILABLE;
        }
        if (mind.distanceToSqr(drivePos.getX() + 0.5, drivePos.getY() + 0.5, drivePos.getZ() + 0.5) > MANUAL_CANDIDATE_RANGE_SQR) {
            return Result.MIND_TOO_FAR;
        }
        drive.target().setBoundMindId(mindId);
        return Result.SUCCESS;
    }

    public static Result unbind(ServerPlayer player, BlockPos drivePos) {
        DriveValidation drive = validateDrive(player, drivePos);
        if (drive.target() == null) {
            return drive.result();
        }
        drive.target().setBoundMindId(null);
        return Result.SUCCESS;
    }

    public static Result toggleDirection(ServerPlayer player, BlockPos drivePos) {
        DriveValidation drive = validateDrive(player, drivePos);
        if (drive.target() == null) {
            return drive.result();
        }
        MindDriveBindingTarget target = drive.target();
        target.setReversed(!target.isReversed());
        return Result.SUCCESS;
    }

    /**
     * Distance is checked before the block entity is looked up, so a far-away position yields
     * PLAYER_TOO_FAR even when no drive is there.
     */
    private static DriveValidation validateDrive(ServerPlayer player, BlockPos drivePos) {
        if (player == null || drivePos == null) {
            return new DriveValidation(null, Result.INVALID_REQUEST);
        }
        if (player.distanceToSqr(drivePos.getX() + 0.5, drivePos.getY() + 0.5, drivePos.getZ() + 0.5) > PLAYER_INTERACTION_RANGE_SQR) {
            return new DriveValidation(null, Result.PLAYER_TOO_FAR);
        }
        BlockEntity blockEntity = player.serverLevel().getBlockEntity(drivePos);
        if (blockEntity instanceof MindDriveBindingTarget target) {
            return new DriveValidation(target, Result.SUCCESS);
        }
        return new DriveValidation(null, Result.DRIVE_NOT_FOUND);
    }

    private record DriveValidation(MindDriveBindingTarget target, Result result) {
    }
}
