/*
 * Holds one replaceable dismount callback for a player and a HumanoidMindEntity; whoever registers
 * it through setDismountHandler decides the outcome, and tryDismount only forwards to it.
 */
package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HumanoidMindEntity;

import java.util.function.BiPredicate;

import net.minecraft.server.level.ServerPlayer;

public final class MindSeatInteractionService {

    private static final BiPredicate<ServerPlayer, HumanoidMindEntity> NO_OP = (p, m) -> false;
    /**
     * volatile so a handler set on one thread is seen by the next tryDismount on any other thread.
     */
    private static volatile BiPredicate<ServerPlayer, HumanoidMindEntity> dismountHandler = NO_OP;

    private MindSeatInteractionService() {
    }

    public static void setDismountHandler(BiPredicate<ServerPlayer, HumanoidMindEntity> handler) {
        // Passing null restores the default that always answers false, so tryDismount never calls
        // a null handler.
        dismountHandler = handler == null ? NO_OP : handler;
    }

    public static boolean tryDismount(ServerPlayer player, HumanoidMindEntity mindGirl) {
        if (player == null || mindGirl == null) {
            return false;
        }
        return dismountHandler.test(player, mindGirl);
    }
}
