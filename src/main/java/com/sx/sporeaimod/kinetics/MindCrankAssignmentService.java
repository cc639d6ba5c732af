/*
 * Checks the request, looks up the mind's entity, and hands the assignment to a replaceable static
 * handler. When the handler accepts, the mind's primary behavior is switched to cranking. The
 * handler is shared static state, so every caller in the process sees whichever handler was
 * installed last.
 */
package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.behavior.MindPrimaryBehaviorService;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Passes a crank assignment to the installed handler and, when it is accepted,
 * switches the mind's primary behavior to cranking.
 */
public final class MindCrankAssignmentService {
    /**
     * The default handler refuses every request, so assign returns false until
     * setAssignmentHandler installs a real one.
     */
    private static AssignmentHandler assignmentHandler =
            (player, mindId, dimension, position, backwards) -> false;

    private MindCrankAssignmentService() {}

    public static void setAssignmentHandler(AssignmentHandler handler) {
        assignmentHandler = Objects.requireNonNull(handler);
    }

    public static boolean assign(
            ServerPlayer player,
            UUID mindId,
            ResourceKey<Level> dimension,
            BlockPos position,
            boolean backwards
    ) {
        // Missing arguments are refused before any lookup, and the handler is never called in that
        // case.
        if (player == null || mindId == null || dimension == null || position == null) {
            return false;
        }
        Entity entity = MindIdentityManager.findMindEntity(
                player.serverLevel().getServer(),
                mindId
        );
        // If the lookup finds nothing, or finds an entity that is not a HumanoidMindEntity, mind
        // is null. The handler is still called, and on acceptance selectForCrank receives that
        // null.
        HumanoidMindEntity mind = entity instanceof HumanoidMindEntity found ? found : null;
        // The handler gets the immutable form of the position, so it can keep it without seeing
        // later changes from the caller.
        boolean assigned = assignmentHandler.assign(
                player,
                mindId,
                dimension,
                position.immutable(),
                backwards
        );
        if (assigned) {
            MindPrimaryBehaviorService.selectForCrank(mind);
        }
        return assigned;
    }

    @FunctionalInterface
    public interface AssignmentHandler {
        boolean assign(
                ServerPlayer player,
                UUID mindId,
                ResourceKey<Level> dimension,
                BlockPos position,
                boolean backwards
        );
    }
}
