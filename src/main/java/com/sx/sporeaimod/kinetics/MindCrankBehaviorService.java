/*
 * Every public call first resolves a visible entity id to a live humanoid body, that body's mind
 * id, and the player's world-action authority. Failure produces an UNAUTHORIZED preview and
 * nothing else happens. On success the call either leaves state alone (snapshot), requests a crank
 * assignment (start), or sends the body to standby (stop). It then always returns whatever the
 * installed preview handler reports.
 */
package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindActionAuthority;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.behavior.MindPrimaryBehaviorService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Maps the visible entity to the body's mind identity and checks the player's
 * world-action authority before previewing, starting or stopping a crank task.
 */
public final class MindCrankBehaviorService {
    /**
     * Until a handler is installed, a resolved entity is reported as CREATE_UNAVAILABLE, using the
     * entity's own id, UUID and display name.
     */
    private static PreviewHandler previewHandler = (player, mindId, entity) -> Preview.invalid(entity.getId(),
            entity.getUUID(), entity.getDisplayName().getString(), "CREATE_UNAVAILABLE");

    private MindCrankBehaviorService() {}

    public static void setPreviewHandler(PreviewHandler handler) {
        previewHandler = Objects.requireNonNull(handler);
    }

    public static Preview snapshot(ServerPlayer player, int entityId) {
        Resolved resolved = resolve(player, entityId);
        // An unresolved request never reaches the handler. It returns the requested entity id with
        // an all-zero UUID, an empty name and state UNAUTHORIZED.
        return resolved == null ? Preview.invalid(entityId, new UUID(0L, 0L), "", "UNAUTHORIZED")
                : previewHandler.preview(player, resolved.mindId(), resolved.mind());
    }

    public static Preview start(ServerPlayer player, int entityId, BlockPos position,
                                boolean backwards) {
        Resolved resolved = resolve(player, entityId);
        // A null position is treated the same as a failed resolve.
        if (resolved == null || position == null) {
            return Preview.invalid(entityId, new UUID(0L, 0L), "", "UNAUTHORIZED");
        }
        // The assignment targets the dimension the player is currently in. Its boolean result is
        // not checked; the preview that follows shows the state the assignment left.
        MindCrankAssignmentService.assign(player, resolved.mindId(),
                player.serverLevel().dimension(), position, backwards);
        return previewHandler.preview(player, resolved.mindId(), resolved.mind());
    }

    public static Preview stop(ServerPlayer player, int entityId) {
        Resolved resolved = resolve(player, entityId);
        if (resolved == null) {
            return Preview.invalid(entityId, new UUID(0L, 0L), "", "UNAUTHORIZED");
        }
        // Stopping does not touch the task store here. It only asks the behavior service to put
        // the body on standby.
        MindPrimaryBehaviorService.standbyAfterCrankStop(resolved.mind());
        return previewHandler.preview(player, resolved.mindId(), resolved.mind());
    }

    /**
     * Returns null when the player is null, the id does not name a live HumanoidMindEntity in the
     * player's level, the body has no mind id, or the player lacks authority over that mind.
     */
    private static Resolved resolve(ServerPlayer player, int entityId) {
        if (player == null) {
            return null;
        }
        if (!(player.serverLevel().getEntity(entityId) instanceof HumanoidMindEntity mind)
                || !mind.isAlive()) {
            return null;
        }
        // peekMindId may return null for a body without a mind identity, and that case is rejected
        // on the next line.
        UUID mindId = MindIdentityManager.peekMindId(mind);
        return mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId)
                ? null : new Resolved(mindId, mind);
    }

    public record Preview(
            int entityId,
            UUID bodyUuid,
            String mindName,
            BlockPos primaryPos,
            BlockPos operatingPos,
            List<BlockPos> members,
            int configuredMaximum,
            double requiredCapacitySU,
            double currentCapacitySU,
            String state,
            boolean backwards
    ) {
        /**
         * Normalizes the inputs. A null name becomes an empty string, null members become an empty
         * list, and a null state becomes INVALID_TARGET. The member positions are stored as an
         * unmodifiable list of immutable positions. The primary and operating positions may stay
         * null.
         */
        public Preview {
            mindName = mindName == null ? "" : mindName;
            members = members == null ? List.of()
                    : members.stream().map(BlockPos::immutable).toList();
            members = List.copyOf(members);
            state = state == null ? "INVALID_TARGET" : state;
        }

        /**
         * Builds a preview with no positions, no members, zero capacities and forward direction,
         * carrying only identity and state.
         */
        public static Preview invalid(
                int entityId,
                UUID bodyUuid,
                String mindName,
                String state
        ) {
            return new Preview(
                    entityId,
                    bodyUuid,
                    mindName,
                    null,
                    null,
                    List.of(),
                    0,
                    0.0D,
                    0.0D,
                    state,
                    false
            );
        }
    }

    @FunctionalInterface
    public interface PreviewHandler {
        Preview preview(ServerPlayer player, UUID mindId,
                        HumanoidMindEntity entity);
    }

    /**
     * Pairs the mind id with its body so the callers can pass both to the preview handler after a
     * single resolve.
     */
    private record Resolved(UUID mindId, HumanoidMindEntity mind) {}
}
