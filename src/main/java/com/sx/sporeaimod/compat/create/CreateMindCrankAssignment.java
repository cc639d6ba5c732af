/*
 * Supplies the Create-backed crank assignment, and register installs assign in
 * MindCrankAssignmentService together with the behavior preview. assign runs a chain of checks,
 * each returning false on failure: matching dimension, a live humanoid mind in the player's level,
 * a workgroup built around the requested position, and enough stress capacity for its member
 * count. Only then is the workgroup handed to MindCrankTaskService.
 */
package com.sx.sporeaimod.compat.create;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.kinetics.MindCrankAssignmentService;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;
import com.sx.sporeaimod.kinetics.MindCrankWorkgroupCapacity;
import com.sx.sporeaimod.kinetics.MindGirlPowerSource;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class CreateMindCrankAssignment {
    private CreateMindCrankAssignment() {
    }

    public static void register() {
        MindCrankAssignmentService.setAssignmentHandler(CreateMindCrankAssignment::assign);
        CreateMindCrankBehaviorPreview.register();
    }

    private static boolean assign(
            ServerPlayer player,
            UUID mindId,
            ResourceKey<Level> dimension,
            BlockPos primaryPos,
            boolean backwards) {
        // The requested dimension must be the player's current one, because the workgroup below is
        // built from the player's level.
        if (!player.serverLevel().dimension().equals(dimension)) {
            return false;
        }
        var entity = MindIdentityManager.findMindEntity(player.serverLevel().getServer(), mindId);
        if (!(entity instanceof HumanoidMindEntity mind) || !mind.isAlive() || mind.level() != player.serverLevel()) {
            return false;
        }
        // A null workgroup means no usable crank group could be built at primaryPos.
        var workgroup = CreateMindCrankWorkgroupBuilder.build(player.serverLevel(), primaryPos);
        if (workgroup == null) {
            return false;
        }
        // The mind's power is sampled once, and its stress capacity is compared with what the
        // workgroup's member count requires.
        var power = MindGirlPowerSource.bind(mind).sample();
        if (!MindCrankWorkgroupCapacity.supports(power.stressCapacitySU(), workgroup.members().size())) {
            return false;
        }
        // The authorized assignment's result is returned as is; the workgroup's own primary and
        // operating positions are passed instead of the requested primaryPos.
        return MindCrankTaskService.assignWorkgroupAuthorized(
                player,
                mindId,
                dimension,
                workgroup.primaryPos(),
                workgroup.operatingPos(),
                workgroup.members(),
                backwards);
    }
}
