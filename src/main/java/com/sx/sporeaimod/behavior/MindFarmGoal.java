/*
 * Drives a humanoid mob to plant seeds or harvest mature crops inside its farm work area, as a
 * vanilla AI goal. Each canUse call advances an incremental MindFarmSearch, and if the returned
 * candidate has a full path, start and tick walk the mob there and act once within reach.
 * Positions that could not be reached are blocked for a retry window in unreachableUntil, which
 * the eligibility test shared with the search also reads. Planting goes through a FakePlayer using
 * the seed item, while harvesting edits the block directly and reports overflowing drops through
 * status().
 */
package com.sx.sporeaimod.behavior;

import com.mojang.authlib.GameProfile;
import com.sx.sporeaimod.HumanoidMindEntity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.EventHooks;

public final class MindFarmGoal extends Goal {
    private static final int SCAN_BUDGET = 32;
    private static final int RETRY_TICKS = 100;
    private static final int RESCAN_TICKS = 20;
    /**
     * Squared distance from the mob to the target's centre, i.e. within 2.5 blocks.
     */
    private static final double ARRIVAL_DISTANCE_SQR = 6.25D;
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    private final HumanoidMindEntity mind;
    /**
     * Keys are BlockPos.asLong positions; values are the game time until which that position is
     * skipped.
     */
    private final Map<Long,Long> unreachableUntil = new HashMap<>();
    private MindFarmSearch search;
    private BlockPos target;
    private Path path;
    private int scanCooldown;
    private boolean acted;
    private boolean inventoryOverflowed;
    private MindFarmStatus status = MindFarmStatus.IDLE;

    public MindFarmGoal(HumanoidMindEntity mind) {
        this.mind = mind;
        mind.attachFarmGoal(this);
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if(!canWork()) return false;
        // The cooldown counts canUse calls, so after an exhausted search the goal waits 20 calls
        // before building a new one.
        if(scanCooldown > 0){
            --scanCooldown;
            return false;
        }
        ServerLevel level = (ServerLevel)mind.level();
        // A new search always starts from the mob's current block position.
        if(search == null || search.exhausted()){
            MindFarmWorkArea area = mind.getFarmWorkArea();
            search = new MindFarmSearch(level, area, mind.blockPosition(), this::isEligible);
            status = MindFarmStatus.SEARCHING;
        }
        BlockPos candidate = search.scanNext(SCAN_BUDGET);
        if(candidate != null){
            Path candidatePath = createPath(candidate);
            if(candidatePath != null){
                target = candidate;
                path = candidatePath;
                acted = false;
                status = MindFarmStatus.MOVING;
                return true;
            }
            // An unreachable candidate found at game time 5000 is rejected by isEligible until
            // time 5100.
            unreachableUntil.put(candidate.asLong(), level.getGameTime() + RETRY_TICKS);
            return false;
        }
        if(search.exhausted()){
            search = null;
            scanCooldown = RESCAN_TICKS;
            // While planting, a NO_SEEDS reason set by isEligible is kept rather than replaced by
            // NO_TARGET.
            if(mind.getPrimaryBehavior() != MindPrimaryBehavior.PLANT || status != MindFarmStatus.NO_SEEDS)
                status = MindFarmStatus.NO_TARGET;
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        // Setting acted ends the goal on the next check, as does the target losing eligibility,
        // such as a crop already harvested.
        return canWork() && target != null && !acted && isEligible(target);
    }

    @Override
    public void start() {
        if(path != null) mind.getNavigation().moveTo(path, 1D);
    }

    @Override
    public void tick() {
        if(target == null || acted) return;
        mind.getLookControl().setLookAt(target.getX() + 0.5D, target.getY() + 0.5D, target.getZ() + 0.5D, 30F, 30F);
        if(mind.distanceToSqr(Vec3.atCenterOf(target)) <= ARRIVAL_DISTANCE_SQR){
            acted = true;
            status = MindFarmStatus.WORKING;
            performAction();
        } else if(mind.getNavigation().isDone()){
            unreachableUntil.put(target.asLong(), ((ServerLevel)mind.level()).getGameTime() + RETRY_TICKS);
            acted = true;
        }
    }

    @Override
    public void stop() {
        target = null;
        path = null;
        mind.getNavigation().stop();
        // Only movement and work states reset to IDLE; reasons such as NO_SEEDS or
        // RESELECT_WORK_AREA stay visible.
        if(status == MindFarmStatus.MOVING || status == MindFarmStatus.WORKING)
            status = MindFarmStatus.IDLE;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    public MindFarmStatus status() {
        // INVENTORY_FULL persists until the inventory has room again, which is checked only when
        // the status is read.
        if(inventoryOverflowed && MindFarmInventory.hasCapacity(mind.getMindInventory()))
            inventoryOverflowed = false;
        return inventoryOverflowed ? MindFarmStatus.INVENTORY_FULL : status;
    }

    private boolean canWork() {
        boolean lifecycleReady = mind.isAlive()
            && mind.getTarget() == null
            && !mind.isEating()
            && !mind.isSleeping()
            && !mind.isPassenger();
        // Every later ServerLevel cast in this class relies on this server-side check.
        if(!(mind.level() instanceof ServerLevel) || !lifecycleReady) return false;
        MindPrimaryBehavior behavior = mind.getPrimaryBehavior();
        if(behavior != MindPrimaryBehavior.PLANT && behavior != MindPrimaryBehavior.HARVEST) return false;
        MindFarmWorkArea area = mind.getFarmWorkArea();
        // A missing work area or one in another dimension stops work and asks for a new area.
        if(area == null || !area.dimension().equals(mind.level().dimension())){
            status = MindFarmStatus.RESELECT_WORK_AREA;
            return false;
        }
        return true;
    }

    private boolean isEligible(BlockPos candidate) {
        ServerLevel level = (ServerLevel)mind.level();
        // Unloaded chunks and positions still inside their retry window are rejected before any
        // block or inventory lookup.
        if(!level.hasChunkAt(candidate) || unreachableUntil.getOrDefault(candidate.asLong(),0L) > level.getGameTime())
            return false;
        if(mind.getPrimaryBehavior() == MindPrimaryBehavior.HARVEST)
            return MindFarmPolicy.isMatureOrdinaryCrop(level.getBlockState(candidate));
        // When planting, a position is eligible only if some inventory seed can be planted there,
        // and finding none sets NO_SEEDS as a side effect.
        int seedSlot = MindFarmInventory.findSeed(mind.getMindInventory(), stack -> MindFarmPolicy.canPlant(level, candidate, stack));
        if(seedSlot < 0) status = MindFarmStatus.NO_SEEDS;
        return seedSlot >= 0;
    }

    private Path createPath(BlockPos workTarget) {
        boolean planting = mind.getPrimaryBehavior() == MindPrimaryBehavior.PLANT;
        for(Direction direction : HORIZONTAL){
            BlockPos approach = workTarget.relative(direction);
            // When planting, each approach point is the horizontal neighbour raised by one block,
            // matching the crop position above the target.
            if(planting) approach = approach.above();
            if(!mind.level().hasChunkAt(approach)) continue;
            Path candidate = mind.getNavigation().createPath(approach, 0);
            // Only complete paths count; partial paths that cannot reach the approach point are
            // skipped.
            if(candidate != null && candidate.canReach()) return candidate;
        }
        return null;
    }

    private void performAction() {
        ServerLevel level = (ServerLevel)mind.level();
        // Respects the level's mob-griefing rule for this entity.
        if(target == null || !level.hasChunkAt(target) || !EventHooks.canEntityGrief(level, mind)) return;
        BlockState current = level.getBlockState(target);
        // Planting changes the block above the target, harvesting changes the target itself.
        BlockPos mutationPos = mind.getPrimaryBehavior() == MindPrimaryBehavior.PLANT ? target.above() : target;
        if(!CommonHooks.canEntityDestroy(level, mutationPos, mind)) return;
        if(mind.getPrimaryBehavior() == MindPrimaryBehavior.PLANT) plant(level);
        else if(mind.getPrimaryBehavior() == MindPrimaryBehavior.HARVEST) harvest(level, current);
    }

    private void plant(ServerLevel level) {
        int seedSlot = MindFarmInventory.findSeed(mind.getMindInventory(), stack -> MindFarmPolicy.canPlant(level, target, stack));
        if(seedSlot < 0) return;
        // A one-item copy is placed, so the inventory is reduced only through consumeOne and only
        // when the placement consumes the action.
        ItemStack seed = mind.getMindInventory().getItem(seedSlot).copy();
        seed.setCount(1);
        if(!(seed.getItem() instanceof BlockItem blockItem)) return;
        // The fake player shares the mob's UUID and copies its position and yaw so the placement
        // sees the mob's location and facing.
        FakePlayer worker = FakePlayerFactory.get(level, new GameProfile(mind.getUUID(), "[MindGirlFarm]"));
        worker.setPos(mind.getX(), mind.getY(), mind.getZ());
        worker.setYRot(mind.getYRot());
        // Simulates clicking the top face of the target block at its upper centre.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(target).add(0D,0.5D,0D), Direction.UP, target, false);
        InteractionResult result = blockItem.useOn(new UseOnContext(level, worker, InteractionHand.MAIN_HAND, seed, hit));
        if(result.consumesAction()){
            MindFarmInventory.consumeOne(mind.getMindInventory(), seedSlot);
            mind.swing(InteractionHand.MAIN_HAND);
        }
    }

    private void harvest(ServerLevel level, BlockState state) {
        // The block is read again and its maturity rechecked before any drops are computed.
        state = level.getBlockState(target);
        if(!MindFarmPolicy.isMatureOrdinaryCrop(state)) return;
        List<ItemStack> drops = Block.getDrops(state, level, target,
            level.getBlockEntity(target), mind, ItemStack.EMPTY);
        ItemStack plantingItem = MindFarmPolicy.plantingItem(state, level, target);
        // With drops of wheat x1 and seeds x3, one seed is held back, leaving seeds x2, and the
        // crop is reset to its minimum age instead of being removed.
        boolean reservedSeed = reserveOne(drops, plantingItem);
        // Flag 3 sends a block update and notifies clients.
        if(reservedSeed) level.setBlock(target, MindFarmPolicy.minimumAgeState(state), 3);
        else level.removeBlock(target, false);
        boolean overflowed = false;
        for(ItemStack drop : drops){
            ItemStack overflow = MindFarmInventory.insert(mind.getMindInventory(),
                drop);
            if(!overflow.isEmpty()){
                overflowed = true;
                // Whatever does not fit is dropped into the world at the crop position.
                Block.popResource(level, target, overflow);
            }
        }
        if(overflowed){
            inventoryOverflowed = true;
            status = MindFarmStatus.INVENTORY_FULL;
        }
    }

    /**
     * Shrinks the first non-empty drop matching the planting item by one, mutating that list entry
     * in place.
     */
    private static boolean reserveOne(List<ItemStack> drops, ItemStack plantingItem) {
        if(plantingItem.isEmpty()) return false;
        for(ItemStack drop : drops)
            if(!drop.isEmpty() && ItemStack.isSameItemSameComponents(drop, plantingItem)){
                drop.shrink(1);
                return true;
            }
        return false;
    }
}
