package com.sx.sporeaimod.ai;

import com.sx.sporeaimod.kinetics.MindCrankAssignmentService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Unified assignment entry for AI-assisted mind cranks.
 * Delegates the actual assignment to the kinetics service.
 */
public final class MindCrankAIActionProducer {
    private MindCrankAIActionProducer() {}

    public static boolean assign(ServerPlayer player, UUID mindId, ResourceKey<Level> dimension,
                                 BlockPos targetPos, boolean backwards) {
        return MindCrankAssignmentService.assign(player, mindId, dimension, targetPos, backwards);
    }
}
