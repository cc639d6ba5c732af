/*
 * Holds at most one hand-crank task per mind id in a concurrent static map. Assignment checks the
 * arguments, the player's authority over the mind, and that the mind's body is alive and that both
 * it and the player are in the requested dimension; it then replaces any existing task. Clearing
 * removes a task and calls the cleanup handler. continueStanding calls the follow handler only for
 * minds that hold a task. Both handlers start as no-ops until set.
 */
package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindActionAuthority;
import com.sx.sporeaimod.MindIdentityManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Runtime store of Mind Girl hand-crank tasks, keyed by mind id.
 */
public final class MindCrankTaskService {
    private static final Map<UUID, Task> TASKS = new ConcurrentHashMap<>();
    /**
     * Called by clear with the mind id, whether or not a task was stored.
     */
    private static Consumer<UUID> cleanupHandler = mindId -> {};
    private static Consumer<UUID> manualFollowHandler = mindId -> {};

    public record Task(
            ResourceKey<Level> dimension,
            BlockPos crankPos,
            BlockPos operatingPos,
            List<BlockPos> crankPositions,
            boolean backwards
    ) {
        /**
         * Validation happens at construction, so every stored task has non-null immutable
         * positions and a non-empty, unique member list whose first entry is the primary crank.
         * Example: primary A with members [B, A] is rejected.
         */
        public Task {
            if (dimension == null || crankPos == null || operatingPos == null
                    || crankPositions == null) {
                throw new IllegalArgumentException(
                        "Hand-crank workgroup requires a dimension, primary crank, anchor, and members");
            }
            crankPos = crankPos.immutable();
            operatingPos = operatingPos.immutable();
            // A null member throws here with its own message, before the empty, first-member and
            // uniqueness checks run.
            crankPositions = crankPositions.stream()
                    .map(position -> {
                        if (position == null) {
                            throw new IllegalArgumentException(
                                    "Hand-crank workgroup members cannot contain null positions");
                        }
                        return position.immutable();
                    })
                    .toList();
            crankPositions = List.copyOf(crankPositions);
            if (crankPositions.isEmpty()) {
                throw new IllegalArgumentException(
                        "Hand-crank workgroup requires at least one member");
            }
            if (!crankPositions.getFirst().equals(crankPos)) {
                throw new IllegalArgumentException(
                        "Hand-crank workgroup primary crank must be member zero");
            }
            // BlockPos equality compares coordinates, so members [A, B, A] give a set of size 2
            // against a list of size 3 and are rejected.
            if (new HashSet<>(crankPositions).size() != crankPositions.size()) {
                throw new IllegalArgumentException(
                        "Hand-crank workgroup members must be unique");
            }
        }
    }

    private MindCrankTaskService() {}

    public static void setCleanupHandler(Consumer<UUID> handler) {
        cleanupHandler = Objects.requireNonNull(handler);
    }

    public static void setManualFollowHandler(Consumer<UUID> handler) {
        manualFollowHandler = Objects.requireNonNull(handler);
    }

    public static void clearAll() {
        // Loops over a snapshot of the keys so clear can remove entries during the loop, and the
        // cleanup handler runs once for each mind that had a task.
        for (UUID mindId : List.copyOf(TASKS.keySet())) {
            clear(mindId);
        }
    }

    public static boolean assignAuthorized(
            ServerPlayer player,
            UUID mindId,
            ResourceKey<Level> dimension,
            BlockPos position,
            boolean backwards
    ) {
        // A single crank is a workgroup of one, where the primary crank, the operating anchor and
        // the only member are the same position.
        return assignWorkgroupAuthorized(
                player,
                mindId,
                dimension,
                position,
                position,
                List.of(position),
                backwards
        );
    }

    public static boolean assignWorkgroupAuthorized(
            ServerPlayer player,
            UUID mindId,
            ResourceKey<Level> dimension,
            BlockPos crankPos,
            BlockPos operatingPos,
            List<BlockPos> crankPositions,
            boolean backwards
    ) {
        if (player == null || mindId == null || dimension == null
                || crankPos == null || operatingPos == null
                || crankPositions == null) {
            return false;
        }
        if (!MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            return false;
        }
        Entity entity = MindIdentityManager.findMindEntity(
                player.serverLevel().getServer(),
                mindId
        );
        // The body's level and the player's level must both match the requested dimension. A
        // player in another dimension cannot assign, even with authority.
        if (!(entity instanceof HumanoidMindEntity mindGirl)
                || !mindGirl.isAlive()
                || !mindGirl.level().dimension().equals(dimension)
                || !player.serverLevel().dimension().equals(dimension)) {
            return false;
        }
        // The old task is cleared, and its cleanup run, before the new Task is built. If the Task
        // constructor then throws because of empty, misordered or duplicate members, the mind is
        // left with no task and the exception propagates to the caller.
        clear(mindId);
        TASKS.put(mindId, new Task(
                dimension,
                crankPos,
                operatingPos,
                crankPositions,
                backwards
        ));
        return true;
    }

    public static Task task(UUID mindId) {
        return mindId == null ? null : TASKS.get(mindId);
    }

    public static void continueStanding(UUID mindId) {
        if (mindId == null || !TASKS.containsKey(mindId)) {
            return;
        }
        // Only minds that currently hold a task are forwarded. Null or unknown ids do nothing.
        manualFollowHandler.accept(mindId);
    }

    public static boolean clear(UUID mindId) {
        if (mindId == null) {
            return false;
        }
        // The return value reports whether a task existed, but the cleanup handler on the next
        // line runs in either case.
        boolean removed = TASKS.remove(mindId) != null;
        cleanupHandler.accept(mindId);
        return removed;
    }
}
