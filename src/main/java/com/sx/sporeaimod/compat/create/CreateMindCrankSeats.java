/*
 * Seats a mind on a Create seat near the crank it works, and switches it to standing work whenever
 * seating fails. Per-mind state lives in static maps keyed by mind UUID: the seat session, the
 * latest entity object, and a count of approach calls. Seat reservations are keyed by dimension
 * and position. Each tick call either returns APPROACHING while the mind walks toward the chosen
 * seat, or READY once it is seated or the seat has been given up. release, continueStanding, the
 * task service handlers and the level events tear this state down.
 */
package com.sx.sporeaimod.compat.create;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.kinetics.MindCrankSeatApproachRules;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;
import com.sx.sporeaimod.kinetics.MindCrankWorkSeat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class CreateMindCrankSeats {
    /**
     * READY is also returned when seating is skipped or abandoned, so it does not by itself mean
     * the mind is seated.
     */
    public enum Progress { APPROACHING, READY }
    /**
     * The dimension is part of the key, so equal coordinates in different dimensions are separate
     * reservations.
     */
    private record SeatKey(ResourceKey<Level> dimension, BlockPos pos) {}

    /**
     * With the vertical range below, the search box is 5 by 3 by 5, or 75 positions around the
     * operating position.
     */
    static final int SEARCH_HORIZONTAL = 2;
    static final int SEARCH_VERTICAL = 1;
    /**
     * This counts tick calls made while out of reach, not elapsed game time; the mind falls back
     * on call 201.
     */
    static final int APPROACH_TIMEOUT = 200;
    /**
     * This is 1.8225, compared against the squared distance to the seat block's bottom centre.
     */
    private static final double SEAT_REACH_SQ = 1.35D * 1.35D;
    private static final Map<UUID, MindCrankWorkSeat> SESSIONS = new HashMap<>();
    private static final Map<UUID, HumanoidMindEntity> WORKERS = new HashMap<>();
    /**
     * Maps a seat to the single mind allowed to use it, so two minds never target the same seat
     * through this class.
     */
    private static final Map<SeatKey, UUID> RESERVATIONS = new HashMap<>();
    private static final Map<UUID, Integer> APPROACH_TICKS = new HashMap<>();
    /**
     * Guards register so the handlers and listeners are installed only once.
     */
    private static boolean registered;
    private CreateMindCrankSeats() {}

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        // The task service calls release on cleanup and continueStanding when a manual follow
        // starts.
        MindCrankTaskService.setCleanupHandler(CreateMindCrankSeats::release);
        MindCrankTaskService.setManualFollowHandler(CreateMindCrankSeats::continueStanding);
        NeoForge.EVENT_BUS.addListener(CreateMindCrankSeats::onEntityLeaveLevel);
        NeoForge.EVENT_BUS.addListener(CreateMindCrankSeats::onServerStopped);
    }

    public static Progress tick(HumanoidMindEntity mind, UUID mindId, MindCrankTaskService.Task task, BlockPos operatingPos) {
        // Without a server level or with missing arguments no state is touched, and the caller
        // proceeds as if standing.
        if (!(mind.level() instanceof ServerLevel level) || mindId == null || task == null || operatingPos == null) return Progress.READY;
        // This is refreshed on every call so pause, continueStanding and the seat-leave handler
        // act on the current entity object.
        WORKERS.put(mindId, mind);
        MindCrankWorkSeat session = SESSIONS.get(mindId);
        // A session from an older task is released first, which dismounts the mind and frees its
        // seat; release also removes the WORKERS entry, so it is put back.
        if (session == null || !session.belongsTo(task)) {
            release(mindId);
            session = new MindCrankWorkSeat(task);
            SESSIONS.put(mindId, session);
            WORKERS.put(mindId, mind);
        }
        if (session.needsSearch()) {
            session.resolve(findCandidates(level, mind, mindId, operatingPos));
            MindCrankWorkSeat.Candidate selected = session.selected();
            // If another mind already holds the reservation, the session drops to standing instead
            // of sharing the seat.
            if (selected != null && !reserve(level.dimension(), candidatePos(selected), mindId)) session.fallback();
        }
        MindCrankWorkSeat.Candidate selected = session.selected();
        if (selected == null) { APPROACH_TICKS.remove(mindId); return Progress.READY; }
        BlockPos seatPos = candidatePos(selected);
        // An unloaded seat, or a block that is no longer a seat, ends seating for this task.
        if (!level.hasChunkAt(seatPos)) { fallback(mind, mindId, session); return Progress.READY; }
        BlockState seatState = level.getBlockState(seatPos);
        if (!(seatState.getBlock() instanceof SeatBlock)) { fallback(mind, mindId, session); return Progress.READY; }
        UUID expectedVehicle = session.vehicleId();
        if (mind.isPassenger()) {
            Entity vehicle = mind.getVehicle();
            // The mind counts as seated only on the exact seat entity recorded at mount time,
            // still carrying it, at the chosen position; any other vehicle causes a fallback.
            if (expectedVehicle != null && vehicle instanceof SeatEntity seat && seat.getUUID().equals(expectedVehicle)
                    && seat.hasPassenger(mind) && seat.blockPosition().equals(seatPos)) {
                APPROACH_TICKS.remove(mindId);
                return Progress.READY;
            }
            fallback(mind, mindId, session);
            return Progress.READY;
        }
        // A recorded vehicle while not riding means the mind left the seat, so it is not
        // remounted.
        if (expectedVehicle != null) { fallback(mind, mindId, session); return Progress.READY; }
        // Create's own pick-up and occupancy checks are rerun every call because either can change
        // while the mind walks.
        if (!SeatBlock.canBePickedUp(mind) || SeatBlock.isSeatOccupied(level, seatPos)) {
            fallback(mind, mindId, session);
            return Progress.READY;
        }
        double seatX = seatPos.getX() + 0.5D;
        double seatY = seatPos.getY();
        double seatZ = seatPos.getZ() + 0.5D;
        // Example: a mind at (10.5, 64, 12.0) and a seat at (10, 64, 10) give a squared distance
        // of 2.25 from (10.5, 64, 10.5), which is above 1.8225, so the mind keeps approaching.
        if (mind.distanceToSqr(seatX, seatY, seatZ) > SEAT_REACH_SQ) {
            int ticks = APPROACH_TICKS.merge(mindId, 1, Integer::sum);
            if (ticks > APPROACH_TIMEOUT) { fallback(mind, mindId, session); return Progress.READY; }
            moveTowardReachableNeighbor(mind, level, seatPos);
            return Progress.APPROACHING;
        }
        // Navigation stops before mounting so an active path does not keep steering the mind.
        mind.getNavigation().stop();
        SeatBlock.sitDown(level, seatPos, mind);
        // sitDown's result is checked by inspecting the vehicle afterwards; a mount on the wrong
        // entity or none falls back.
        if (!(mind.getVehicle() instanceof SeatEntity seat) || !seat.hasPassenger(mind) || !seat.blockPosition().equals(seatPos)) {
            fallback(mind, mindId, session);
            return Progress.READY;
        }
        // The seat entity UUID is stored so later calls can tell this seat from any other vehicle.
        session.mounted(seat.getUUID());
        APPROACH_TICKS.remove(mindId);
        return Progress.READY;
    }

    /**
     * The approach count resets, so the 200-call timeout starts over on resume; the session and
     * reservation are kept.
     */
    public static void pause(UUID mindId) {
        APPROACH_TICKS.remove(mindId);
        HumanoidMindEntity mind = WORKERS.get(mindId);
        if (mind != null) mind.getNavigation().stop();
    }

    public static boolean canWork(HumanoidMindEntity mind, UUID mindId, MindCrankTaskService.Task task) {
        if (mind == null || mindId == null || task == null) return false;
        MindCrankWorkSeat session = SESSIONS.get(mindId);
        // With no session for this task the mind may work only while neither sitting nor riding;
        // otherwise the session decides from the current vehicle.
        if (session == null || !session.belongsTo(task)) return !mind.isSitting() && !mind.isPassenger();
        UUID actualVehicle = mind.getVehicle() == null ? null : mind.getVehicle().getUUID();
        return session.canWork(mind.isSitting(), mind.isPassenger(), actualVehicle);
    }

    public static boolean suppressesSeatMount(HumanoidMindEntity mind) {
        if (mind == null) return false;
        UUID mindId = MindIdentityManager.peekMindId(mind);
        if (mindId == null) return false;
        MindCrankTaskService.Task task = MindCrankTaskService.task(mindId);
        MindCrankWorkSeat session = SESSIONS.get(mindId);
        // Seat mounting is suppressed only while the mind's current task has a matching session
        // that asks for it.
        return task != null && session != null && session.belongsTo(task) && session.suppressesSeatMount();
    }

    /**
     * Switches the mind to standing work for its current task and keeps the session so it
     * remembers that choice; it dismounts only from the recorded seat and frees the reservation.
     */
    public static void continueStanding(UUID mindId) {
        if (mindId == null) return;
        MindCrankTaskService.Task task = MindCrankTaskService.task(mindId);
        if (task == null) return;
        MindCrankWorkSeat session = SESSIONS.get(mindId);
        if (session == null || !session.belongsTo(task)) {
            release(mindId);
            session = new MindCrankWorkSeat(task);
            SESSIONS.put(mindId, session);
        }
        HumanoidMindEntity mind = WORKERS.get(mindId);
        if (mind != null && session.vehicleId() != null && mind.isPassenger()
                && mind.getVehicle() instanceof SeatEntity seat
                && seat.getUUID().equals(session.vehicleId()) && seat.hasPassenger(mind)) {
            mind.stopRiding();
        }
        session.fallback();
        APPROACH_TICKS.remove(mindId);
        releaseReservation(mindId);
        if (mind != null) mind.getNavigation().stop();
    }

    public static void release(UUID mindId) {
        if (mindId == null) return;
        MindCrankWorkSeat session = SESSIONS.remove(mindId);
        // WORKERS is emptied before the dismount check, which uses the removed entity held
        // locally.
        HumanoidMindEntity mind = WORKERS.remove(mindId);
        APPROACH_TICKS.remove(mindId);
        releaseReservation(mindId);
        if (session != null && mind != null && session.vehicleId() != null && mind.isPassenger()
                && mind.getVehicle() instanceof SeatEntity seat
                && seat.getUUID().equals(session.vehicleId()) && seat.hasPassenger(mind)) {
            mind.stopRiding();
        }
    }

    /**
     * Lists every loaded position in the box, including unusable ones marked so, with its squared
     * centre-to-centre distance from the crank; unloaded positions are left out entirely.
     */
    private static List<MindCrankWorkSeat.Candidate> findCandidates(ServerLevel level, HumanoidMindEntity mind, UUID mindId, BlockPos operatingPos) {
        List<MindCrankWorkSeat.Candidate> candidates = new ArrayList<>();
        Vec3 operatingCenter = Vec3.atCenterOf(operatingPos);
        for (int dx = -SEARCH_HORIZONTAL; dx <= SEARCH_HORIZONTAL; dx++)
            for (int dy = -SEARCH_VERTICAL; dy <= SEARCH_VERTICAL; dy++)
                for (int dz = -SEARCH_HORIZONTAL; dz <= SEARCH_HORIZONTAL; dz++) {
                    BlockPos pos = operatingPos.offset(dx, dy, dz);
                    if (!level.hasChunkAt(pos)) continue;
                    double distance = Vec3.atCenterOf(pos).distanceToSqr(operatingCenter);
                    // 6.25 is 2.5 squared: an offset of (2, 0, 1) gives 5 and is in range, while a
                    // corner offset of (2, 1, 2) gives 9 and is not.
                    boolean withinOperatingRange = distance <= 6.25D;
                    BlockState state = level.getBlockState(pos);
                    boolean isSeat = state.getBlock() instanceof SeatBlock;
                    boolean reservedForAnother = isReservedForAnother(level.dimension(), pos, mindId);
                    boolean usable = withinOperatingRange && isSeat && !reservedForAnother
                            && !SeatBlock.isSeatOccupied(level, pos)
                            && SeatBlock.canBePickedUp(mind);
                    candidates.add(new MindCrankWorkSeat.Candidate(pos.getX(), pos.getY(), pos.getZ(), distance, usable));
                }
        return candidates;
    }

    private static boolean reserve(ResourceKey<Level> dimension, BlockPos pos, UUID mindId) {
        // The position is made immutable because it is kept inside a map key.
        SeatKey key = new SeatKey(dimension, pos.immutable());
        UUID existing = RESERVATIONS.putIfAbsent(key, mindId);
        // Succeeds when the seat was free or is already held by this same mind.
        return existing == null || existing.equals(mindId);
    }

    /**
     * Builds a path to each loaded horizontal neighbour of the seat to mark reachability, lets
     * MindCrankSeatApproachRules pick one, then paths there; with no pick the mind stops.
     */
    private static void moveTowardReachableNeighbor(HumanoidMindEntity mind, ServerLevel level, BlockPos seatPos) {
        List<MindCrankSeatApproachRules.Candidate> candidates = new ArrayList<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos approachPos = seatPos.relative(direction);
            if (!level.hasChunkAt(approachPos)) continue;
            // Accuracy 0 means the path must end on the neighbour block itself.
            Path path = mind.getNavigation().createPath(approachPos, 0);
            boolean reachable = path != null && path.canReach();
            candidates.add(new MindCrankSeatApproachRules.Candidate(approachPos.getX(), approachPos.getY(), approachPos.getZ(),
                    mind.distanceToSqr(Vec3.atBottomCenterOf(approachPos)), reachable));
        }
        MindCrankSeatApproachRules.Candidate selected = MindCrankSeatApproachRules.choose(candidates);
        if (selected == null) {
            mind.getNavigation().stop();
            return;
        }
        // The chosen neighbour's path is built again rather than kept from the loop, and the mind
        // moves only if it can reach it.
        Path path = mind.getNavigation().createPath(new BlockPos(selected.x(), selected.y(), selected.z()), 0);
        if (path != null && path.canReach()) mind.getNavigation().moveTo(path, 1.0D);
    }

    private static boolean isReservedForAnother(ResourceKey<Level> dimension, BlockPos pos, UUID mindId) {
        UUID owner = RESERVATIONS.get(new SeatKey(dimension, pos));
        return owner != null && !owner.equals(mindId);
    }

    private static void releaseReservation(UUID mindId) {
        // Frees every reservation held by this mind, whichever seat it is.
        RESERVATIONS.entrySet().removeIf(entry -> mindId.equals(entry.getValue()));
    }

    private static BlockPos candidatePos(MindCrankWorkSeat.Candidate candidate) {
        return new BlockPos(candidate.x(), candidate.y(), candidate.z());
    }

    /**
     * Dismounts only from the recorded seat, marks the session as fallen back, clears the approach
     * count and reservation, and stops navigation.
     */
    private static void fallback(HumanoidMindEntity mind, UUID mindId, MindCrankWorkSeat session) {
        if (session.vehicleId() != null && mind.isPassenger() && mind.getVehicle() instanceof SeatEntity seat
                && seat.getUUID().equals(session.vehicleId()) && seat.hasPassenger(mind)) mind.stopRiding();
        session.fallback();
        APPROACH_TICKS.remove(mindId);
        releaseReservation(mindId);
        mind.getNavigation().stop();
    }

    private static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        // A mind leaving its level loses all of its state.
        if (entity instanceof HumanoidMindEntity mind) {
            UUID mindId = MindIdentityManager.peekMindId(mind);
            if (mindId != null) release(mindId);
            return;
        }
        if (!(entity instanceof SeatEntity seat)) return;
        UUID seatId = seat.getUUID();
        // A seat entity leaving sends every session that recorded it into fallback; minds with no
        // stored entity are skipped.
        for (Map.Entry<UUID, MindCrankWorkSeat> entry : List.copyOf(SESSIONS.entrySet())) {
            if (!seatId.equals(entry.getValue().vehicleId())) continue;
            HumanoidMindEntity workerMind = WORKERS.get(entry.getKey());
            if (workerMind != null) fallback(workerMind, entry.getKey(), entry.getValue());
        }
    }

    /**
     * The maps are static and outlive a server, so each session is released and every map is
     * emptied.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        for (UUID mindId : List.copyOf(SESSIONS.keySet())) release(mindId);
        SESSIONS.clear();
        WORKERS.clear();
        RESERVATIONS.clear();
        APPROACH_TICKS.clear();
    }
}
