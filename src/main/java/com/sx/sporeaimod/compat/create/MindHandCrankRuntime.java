/*
 * Lets a player assign their active mind to Create hand cranks by right-clicking one with the hive
 * totem, then drives the assigned mind on each server tick. The tick handler checks in a fixed
 * order. A missing id or task stops work. A changed dimension, a lost crank, a wrong operating
 * spot or too little capacity ends the task. Another behaviour or a busy mind only pauses it. Once
 * the seat logic lets it work, the mind walks to the operating spot, looks at the crank and turns
 * every crank in the group every eighth tick.
 */
package com.sx.sporeaimod.compat.create;

import com.simibubi.create.content.kinetics.crank.HandCrankBlock;
import com.simibubi.create.content.kinetics.crank.HandCrankBlockEntity;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.Sporeai;
import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.kinetics.MindCrankAssignmentService;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;
import com.sx.sporeaimod.kinetics.MindCrankWorkgroupCapacity;
import com.sx.sporeaimod.kinetics.MindGirlPowerSource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class MindHandCrankRuntime {
    /**
     * 6.25 is 2.5 squared, so the mind must be within 2.5 blocks of the centre of the operating
     * position to crank.
     */
    static final double OPERATING_DISTANCE_SQ = 6.25;
    private static boolean registered;

    private MindHandCrankRuntime() {
    }

    /**
     * Sets up the crank target resolver, assignment and seat helpers and both event listeners,
     * only on the first call.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        CreateMindCrankTargetResolver.register();
        CreateMindCrankAssignment.register();
        CreateMindCrankSeats.register();
        NeoForge.EVENT_BUS.addListener(MindHandCrankRuntime::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(MindHandCrankRuntime::onEntityTick);
    }

    /**
     * Once a hive totem is used on a hand crank block entity, the event is cancelled on both sides
     * so the crank's own use does not run. Only a server player with an active mind gets an
     * assignment, and whether they are sneaking is passed on to the assignment service.
     */
    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getItemStack().is(Sporeai.HIVE_TOTEM.get())) {
            return;
        }
        if (!(event.getLevel().getBlockEntity(event.getPos()) instanceof HandCrankBlockEntity)) {
            return;
        }
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            return;
        }
        MindCrankAssignmentService.assign(
                player, mindId, player.serverLevel().dimension(), event.getPos(), player.isShiftKeyDown());
    }

    private static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof HumanoidMindEntity mind) || mind.level().isClientSide()) {
            return;
        }
        UUID mindId = MindIdentityManager.peekMindId(mind);
        if (mindId == null) {
            mind.setCrankWorking(false);
            return;
        }
        MindCrankTaskService.Task task = MindCrankTaskService.task(mindId);
        if (task == null) {
            mind.setCrankWorking(false);
            CreateMindCrankSeats.release(mindId);
            return;
        }
        // Death or a dimension other than the task's ends the task.
        if (!mind.isAlive() || !mind.level().dimension().equals(task.dimension())) {
            terminate(mind, mindId);
            return;
        }
        // Pausing keeps the task, so cranking resumes on a later tick once the primary behaviour
        // is CRANK again.
        if (mind.getPrimaryBehavior() != MindPrimaryBehavior.CRANK) {
            mind.setCrankWorking(false);
            CreateMindCrankSeats.pause(mindId);
            return;
        }

        // Each crank must still be loaded, still a HandCrankBlock with a HandCrankBlockEntity, and
        // face the task's operating position. Any one failure ends the whole task instead of
        // skipping that crank.
        List<HandCrankBlockEntity> cranks = new ArrayList<>(task.crankPositions().size());
        for (BlockPos crankPos : task.crankPositions()) {
            if (!mind.level().hasChunkAt(crankPos)) {
                terminate(mind, mindId);
                return;
            }
            if (!(mind.level().getBlockState(crankPos).getBlock() instanceof HandCrankBlock)
                    || !(mind.level().getBlockEntity(crankPos) instanceof HandCrankBlockEntity crank)) {
                terminate(mind, mindId);
                return;
            }
            // Every crank in the group must be operated from the same spot.
            BlockPos actualOperatingPos =
                    crankPos.relative(crank.getBlockState().getValue(HandCrankBlock.FACING));
            // Example: a crank at (10, 64, 5) facing north is operated from (10, 64, 4).
            if (!actualOperatingPos.equals(task.operatingPos())) {
                terminate(mind, mindId);
                return;
            }
            cranks.add(crank);
        }
        // These busy states only pause. They are checked after the cranks are validated, so a
        // broken crank still ends the task while the mind is eating or fighting.
        if (mind.isEating() || mind.isSleeping() || mind.isSitting() || mind.getTarget() != null) {
            mind.setCrankWorking(false);
            CreateMindCrankSeats.pause(mindId);
            return;
        }
        // The capacity sampled from the mind's power source must cover the number of cranks in the
        // group; otherwise the task ends.
        double availableCapacitySU =
                MindGirlPowerSource.bind(mind).sample().stressCapacitySU();
        if (!MindCrankWorkgroupCapacity.supports(availableCapacitySU, cranks.size())) {
            terminate(mind, mindId);
            return;
        }

        BlockPos operatingPos = task.operatingPos();
        // The seat logic runs before canWork; APPROACHING means the mind is still on its way, so
        // no work flag is set yet.
        CreateMindCrankSeats.Progress seatProgress =
                CreateMindCrankSeats.tick(mind, mindId, task, operatingPos);
        if (seatProgress == CreateMindCrankSeats.Progress.APPROACHING) {
            mind.setCrankWorking(false);
            return;
        }
        if (!CreateMindCrankSeats.canWork(mind, mindId, task)) {
            mind.setCrankWorking(false);
            return;
        }

        double targetX = operatingPos.getX() + 0.5;
        double targetY = operatingPos.getY() + 0.5;
        double targetZ = operatingPos.getZ() + 0.5;
        // While farther than 2.5 blocks, the mind walks at speed 1.0 towards the centre of the
        // operating block; in range, navigation stops and it faces the task's own crank position.
        if (mind.distanceToSqr(targetX, targetY, targetZ) > OPERATING_DISTANCE_SQ) {
            mind.setCrankWorking(false);
            mind.getNavigation().moveTo(targetX, targetY, targetZ, 1.0);
            return;
        }
        mind.getNavigation().stop();
        mind.getLookControl().setLookAt(
                task.crankPos().getX() + 0.5,
                task.crankPos().getY() + 0.5,
                task.crankPos().getZ() + 0.5);
        mind.setCrankWorking(true);
        // Turn the cranks every 8 ticks.
        if (mind.tickCount % 8 != 0) {
            return;
        }
        // The check uses the mind's own tickCount, so different minds may turn on different ticks.
        // All cranks in the group turn together, in the direction the task's backwards flag gives.
        mind.swing(InteractionHand.MAIN_HAND);
        for (HandCrankBlockEntity crank : cranks) {
            crank.turn(task.backwards());
        }
    }

    /**
     * Clearing the task makes the next tick take the task == null branch, which releases the seat.
     * Navigation is stopped so the mind stops walking towards the crank.
     */
    private static void terminate(HumanoidMindEntity mind, UUID mindId) {
        mind.setCrankWorking(false);
        mind.getNavigation().stop();
        MindCrankTaskService.clear(mindId);
    }
}
