/*
 * Runs an AI goal that, while this mob's favored player is asleep, walks the mob to the nearest
 * free bed near that player, puts it to sleep there and triggers a sleep dialogue once. canUse
 * picks the owner and a bed. canContinueToUse keeps the goal going while the owner sleeps and
 * repeats the bed search on a cooldown. tick steers, re-paths and then sleeps. stop wakes the mob
 * and clears the state. The owner, targetBed, dialogueSent and searchCooldown fields are shared by
 * all these methods and reset in canUse, start and stop.
 */
package com.sx.sporeaimod;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;

public class MindGirlSleepGoal extends Goal {

    /**
     * Horizontal search radius; the vertical range is fixed at 4 in findNearestExtraBed, so each
     * search scans a 33 x 9 x 33 box of 9801 positions.
     */
    private static final int SEARCH_RADIUS = 16;
    /**
     * Compared squared in tick, so the mob must be within about 2.25 blocks (5.0625 squared) of
     * the bed block's bottom center before it lies down.
     */
    private static final double BED_REACH_DISTANCE = 2.25D;

    private final HumanoidMindEntity mob;
    private ServerPlayer owner;
    private BlockPos targetBed;
    private boolean dialogueSent;
    /**
     * Throttle counter shared by two callers: canContinueToUse sets it to 10 between bed searches,
     * and tick sets it to 5 between path requests.
     */
    private int searchCooldown;

    public MindGirlSleepGoal(HumanoidMindEntity mob) {
        this.mob = mob;
        // Claims movement and looking, so other goals that need these flags cannot run while this
        // one is active.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!(mob.level() instanceof ServerLevel level)) {
            return false;
        }

        if (mob.isEating() || mob.isSitting()) {
            return false;
        }

        LivingEntity currentTarget = mob.getTarget();
        if (currentTarget != null && currentTarget.isAlive()) {
            return false;
        }

        if (mob.isSleeping()) {
            return false;
        }

        // The goal only starts when the favored player is alive, not spectating and already in
        // bed.
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(level, MindIdentityManager.ensureMindId(mob));
        if (favored == null || !favored.isAlive() || favored.isSpectator() || !favored.isSleeping()) {
            return false;
        }

        // Picking the owner and the bed here is a side effect of the check; the goal starts only
        // if a bed was found.
        owner = favored;
        targetBed = findNearestExtraBed(level, owner);
        dialogueSent = false;
        searchCooldown = 0;
        return targetBed != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (!(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        if (owner == null || !owner.isAlive() || owner.isSpectator() || !owner.isSleeping()) {
            return false;
        }
        if (mob.isEating()) {
            return false;
        }
        LivingEntity currentTarget = mob.getTarget();
        if (currentTarget != null && currentTarget.isAlive()) {
            return false;
        }
        // Sitting ends the goal unless the mob is already asleep, so a sleeping mob is not cut off
        // by its own pose.
        if (mob.isSitting() && !mob.isSleeping()) {
            return false;
        }
        if (mob.isSleeping()) {
            return true;
        }
        // If the bed is gone or blocked, the goal stays alive for up to 10 calls before it
        // searches again; a failed search ends the goal.
        if (targetBed == null || !isUsableBed(level, targetBed)) {
            if (searchCooldown > 0) {
                searchCooldown--;
                return true;
            }
            targetBed = findNearestExtraBed(level, owner);
            searchCooldown = 10;
            return targetBed != null;
        }
        return true;
    }

    @Override
    public void start() {
        dialogueSent = false;
        searchCooldown = 0;
        moveToBed();
    }

    @Override
    public void tick() {
        if (!(mob.level() instanceof ServerLevel level) || owner == null) {
            return;
        }

        // When the owner wakes, the mob wakes too; canContinueToUse then ends the goal.
        if (!owner.isSleeping()) {
            if (mob.isSleeping()) {
                mob.stopSleeping();
            }
            return;
        }

        // While asleep, the mob stays put and keeps facing its owner.
        if (mob.isSleeping()) {
            mob.getNavigation().stop();
            mob.getLookControl().setLookAt(owner, 20.0F, mob.getMaxHeadXRot());
            return;
        }

        // Finds a replacement bed if the current one stopped being usable, and returns early when
        // none is left.
        if (targetBed == null || !isUsableBed(level, targetBed)) {
            targetBed = findNearestExtraBed(level, owner);
            if (targetBed == null) {
                return;
            }
            moveToBed();
        }

        mob.getLookControl().setLookAt(targetBed.getX() + 0.5D, targetBed.getY() + 0.5D, targetBed.getZ() + 0.5D, 30.0F, 30.0F);

        // Distance is taken to the bottom center of the bed block, with no Y offset, matching the
        // point passed to moveTo.
        double distanceSqr = mob.distanceToSqr(targetBed.getX() + 0.5D, targetBed.getY(), targetBed.getZ() + 0.5D);
        // Out of reach, a new path is requested once every 6 ticks: cooldown 5 counts down 5, 4,
        // 3, 2, 1, 0, then moveToBed fires again.
        if (distanceSqr > BED_REACH_DISTANCE * BED_REACH_DISTANCE) {
            if (searchCooldown <= 0) {
                moveToBed();
                searchCooldown = 5;
            } else {
                searchCooldown--;
            }
            return;
        }

        // Checked again on arrival, because another sleeper may have taken the bed, or it may have
        // been blocked, while the mob walked over.
        mob.getNavigation().stop();
        if (!isUsableBed(level, targetBed) || isOccupiedBySleeper(level, targetBed, owner)) {
            targetBed = findNearestExtraBed(level, owner);
            if (targetBed != null) {
                moveToBed();
            }
            return;
        }

        mob.startSleeping(targetBed);

        // The dialogue fires only once per goal run, even if tick calls startSleeping again.
        if (!dialogueSent) {
            dialogueSent = true;
            HivemindAIController.triggerMindGirlSleepDialogue(owner, mob, targetBed);
        }
    }

    /**
     * Wakes the mob so it does not stay in bed after the goal ends, and resets every per-run
     * field.
     */
    @Override
    public void stop() {
        mob.getNavigation().stop();
        if (mob.isSleeping()) {
            mob.stopSleeping();
        }
        owner = null;
        targetBed = null;
        dialogueSent = false;
        searchCooldown = 0;
    }

    private void moveToBed() {
        if (targetBed == null) {
            return;
        }
        mob.getNavigation().moveTo(
            targetBed.getX() + 0.5D,
            targetBed.getY(),
            targetBed.getZ() + 0.5D,
            1.0D
        );
    }

    /**
     * Scans the box around the owner's block position. It skips unusable beds, either half of the
     * owner's own bed and beds held by another sleeper, and keeps the smallest squared distance.
     * On ties the first position scanned wins, and the method returns null if nothing qualifies.
     * immutable() is needed because betweenClosed reuses one mutable position for every step.
     */
    private BlockPos findNearestExtraBed(ServerLevel level, ServerPlayer owner) {
        BlockPos ownerSleepingPos = owner.getSleepingPos().orElse(null);
        BlockPos center = owner.blockPosition();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;

        for (BlockPos pos : BlockPos.betweenClosed(
            center.offset(-SEARCH_RADIUS, -4, -SEARCH_RADIUS),
            center.offset(SEARCH_RADIUS, 4, SEARCH_RADIUS)
        )) {
            if (!isUsableBed(level, pos)) {
                continue;
            }
            if (ownerSleepingPos != null && isSameBed(level, pos, ownerSleepingPos)) {
                continue;
            }
            if (isOccupiedBySleeper(level, pos, owner)) {
                continue;
            }

            double distance = pos.distSqr(center);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = pos.immutable();
            }
        }

        return best;
    }

    /**
     * A bed counts as usable only if its block is a BedBlock, the state accepts this mob as a bed
     * user, and the block above is empty.
     */
    private boolean isUsableBed(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof BedBlock
            && state.isBed(level, pos, mob)
            && level.isEmptyBlock(pos.above());
    }

    /**
     * Looks for sleeping entities in the bed block inflated by 1.25 horizontally and 1 vertically,
     * ignoring this mob. The bed is taken if any other sleeper, the owner included, sleeps at the
     * same bed, with either half counting.
     */
    private boolean isOccupiedBySleeper(ServerLevel level, BlockPos bedPos, ServerPlayer owner) {
        AABB area = new AABB(bedPos).inflate(1.25D, 1.0D, 1.25D);
        for (LivingEntity sleeper : level.getEntitiesOfClass(LivingEntity.class, area, LivingEntity::isSleeping)) {
            if (sleeper == mob) {
                continue;
            }
            if (sleeper == owner) {
                Optional<BlockPos> sleepingPos = sleeper.getSleepingPos();
                if (sleepingPos.isPresent() && isSameBed(level, bedPos, sleepingPos.get())) {
                    return true;
                }
                continue;
            }

            Optional<BlockPos> sleepingPos = sleeper.getSleepingPos();
            if (sleepingPos.isPresent() && isSameBed(level, bedPos, sleepingPos.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two positions are the same bed if they are equal, or if they are matching halves of one bed.
     * For a HEAD half the FOOT lies opposite its facing, and for a FOOT half the HEAD lies along
     * it. Example: foot at (0,64,0) facing north gives head (0,64,-1); from the head, south leads
     * back to (0,64,0).
     */
    private boolean isSameBed(ServerLevel level, BlockPos a, BlockPos b) {
        if (a.equals(b)) {
            return true;
        }

        BlockState stateA = level.getBlockState(a);
        BlockState stateB = level.getBlockState(b);
        if (!(stateA.getBlock() instanceof BedBlock bedA) || !(stateB.getBlock() instanceof BedBlock bedB)) {
            return false;
        }
        if (bedA != bedB) {
            return false;
        }

        BedPart partA = stateA.getValue(BedBlock.PART);
        Direction facingA = stateA.getValue(BedBlock.FACING);
        BlockPos expectedOther = partA == BedPart.HEAD
            ? a.relative(facingA.getOpposite())
            : a.relative(facingA);
        return expectedOther.equals(b) && stateB.getValue(BedBlock.PART) != partA && stateB.getValue(BedBlock.FACING) == facingA;
    }
}
