/*
 * Builds the crank-behavior preview for a mind once register installs it in
 * MindCrankBehaviorService. preview reports one of four states. WORKING means the mind already has
 * a crank task, and INVALID_TARGET means no workgroup could be built at the resolved target.
 * Otherwise the state is AVAILABLE or INSUFFICIENT_CAPACITY, depending on whether sampled stress
 * capacity supports the workgroup size. Each result carries the mind's identity, positions, crank
 * list, configured crank limit, required and available capacity, and direction.
 */
package com.sx.sporeaimod.compat.create;

import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.ai.MindCrankTargetResolver;
import com.sx.sporeaimod.kinetics.MindCrankBehaviorService;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;
import com.sx.sporeaimod.kinetics.MindCrankWorkgroupCapacity;
import com.sx.sporeaimod.kinetics.MindGirlPowerSource;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class CreateMindCrankBehaviorPreview {
    private CreateMindCrankBehaviorPreview() {
    }

    public static void register() {
        MindCrankBehaviorService.setPreviewHandler(CreateMindCrankBehaviorPreview::preview);
    }

    private static MindCrankBehaviorService.Preview preview(
            ServerPlayer player,
            UUID mindId,
            HumanoidMindEntity mind) {
        // Power and the configured crank limit are read before branching, so all three return
        // paths report the same sampled capacity and limit.
        var power = MindGirlPowerSource.bind(mind).sample();
        var maxCranks = HiveConfig.MAX_SIMULTANEOUS_HAND_CRANKS.get();
        var currentTask = MindCrankTaskService.task(mindId);
        // An existing task takes priority: the preview describes it, recomputing required capacity
        // from its crank count and keeping its direction.
        if (currentTask != null) {
            return new MindCrankBehaviorService.Preview(
                    mind.getId(),
                    mind.getUUID(),
                    mind.getDisplayName().getString(),
                    currentTask.crankPos(),
                    currentTask.operatingPos(),
                    currentTask.crankPositions(),
                    maxCranks,
                    MindCrankWorkgroupCapacity.requiredCapacitySU(currentTask.crankPositions().size()),
                    power.stressCapacitySU(),
                    "WORKING",
                    currentTask.backwards());
        }
        // With no task, a target is resolved with a null third argument and a workgroup is built
        // there; a null workgroup selects the invalid branch.
        var target = MindCrankTargetResolver.resolve(player, mindId, null);
        var workgroup = CreateMindCrankWorkgroupBuilder.build(player.serverLevel(), target);
        if (workgroup == null) {
            // An invalid target reports no positions, an empty crank list, zero required capacity
            // and a false direction, while still giving the mind's real capacity.
            return new MindCrankBehaviorService.Preview(
                    mind.getId(),
                    mind.getUUID(),
                    mind.getDisplayName().getString(),
                    null,
                    null,
                    List.of(),
                    maxCranks,
                    0.0,
                    power.stressCapacitySU(),
                    "INVALID_TARGET",
                    false);
        }
        var required = MindCrankWorkgroupCapacity.requiredCapacitySU(workgroup.members().size());
        // This is the same supports test, on member count, that the assignment handler applies
        // before assigning.
        var state = MindCrankWorkgroupCapacity.supports(power.stressCapacitySU(), workgroup.members().size())
                ? "AVAILABLE"
                : "INSUFFICIENT_CAPACITY";
        // Direction is reported as false here because no task exists yet to supply one.
        return new MindCrankBehaviorService.Preview(
                mind.getId(),
                mind.getUUID(),
                mind.getDisplayName().getString(),
                workgroup.primaryPos(),
                workgroup.operatingPos(),
                workgroup.members(),
                maxCranks,
                required,
                power.stressCapacitySU(),
                state,
                false);
    }
}
