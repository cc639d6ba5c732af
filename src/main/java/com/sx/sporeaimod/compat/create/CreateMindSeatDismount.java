/*
 * Installs a dismount handler that lets a player make a mind leave a Create seat. If the mind
 * still has a crank task, the seat code is first told to keep it standing, and the mind leaves the
 * seat only if it is still seated afterwards.
 */
package com.sx.sporeaimod.compat.create;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;
import com.sx.sporeaimod.kinetics.MindSeatInteractionService;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class CreateMindSeatDismount {

    private static boolean registered;

    private CreateMindSeatDismount() {}

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        MindSeatInteractionService.setDismountHandler(CreateMindSeatDismount::tryPlayerDismount);
    }

    /**
     * Returns false when either argument is null or the mind is not a passenger of a SeatEntity,
     * and true otherwise. The seat is checked again after continueStanding, so stopRiding is only
     * called if the mind is still on a seat at that point.
     */
    private static boolean tryPlayerDismount(ServerPlayer player, HumanoidMindEntity mind) {
        if (player == null || mind == null) return false;
        if (!(mind.getVehicle() instanceof SeatEntity seat) || !seat.hasPassenger(mind)) return false;

        UUID mindId = MindIdentityManager.peekMindId(mind);
        if (mindId != null && MindCrankTaskService.task(mindId) != null) {
            CreateMindCrankSeats.continueStanding(mindId);
        }
        if (mind.getVehicle() instanceof SeatEntity currentSeat && currentSeat.hasPassenger(mind)) {
            mind.stopRiding();
        }
        return true;
    }
}
