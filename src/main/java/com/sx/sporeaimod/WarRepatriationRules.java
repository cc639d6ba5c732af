/*
 * Models a unit's return to its owner Mind's territory after recovery, using a ReturnMarker token
 * that records who returns, to where, and within a bounded tick window. destination picks the node
 * to return to, and continues decides on each tick whether the return goes on. releaseOnce
 * consumes the token, taking one unit of strength from the matching detachment and front.
 * finishReturn moves a detachment left in RETURNING back to ABSTRACT. toTag and fromTag store the
 * marker as NBT, and fromTag turns malformed tags into an empty result instead of an exception.
 */
package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * Pure return authorization, conflict continuation, and token durability.
 */
public final class WarRepatriationRules {
    /**
     * Caps the marker window length and is also how long finishReturn waits after a detachment's
     * last materialization. At the standard 20 ticks per second this is ten minutes.
     */
    public static final long MAX_RETURN_TICKS = 12_000L;

    private WarRepatriationRules() {
    }

    public record ReturnMarker(
        UUID entityId,
        UUID ownerMindId,
        UUID recoveringMindId,
        UUID detachmentId,
        UUID originNodeId,
        UUID destinationNodeId,
        String dimension,
        long issuedAt,
        long expiresAt,
        boolean released
    ) {
        /**
         * Rejects an invalid token at construction and replaces the dimension with its canonical
         * form. For example, issuedAt 100 with expiresAt 12100 passes, but 12101 exceeds
         * MAX_RETURN_TICKS and 100 is an empty window.
         */
        public ReturnMarker {
            Objects.requireNonNull(entityId);
            Objects.requireNonNull(ownerMindId);
            Objects.requireNonNull(recoveringMindId);
            // A Mind cannot be both the owner and the recovering Mind of its own token.
            if (ownerMindId.equals(recoveringMindId)) {
                throw new IllegalArgumentException("same Mind");
            }
            dimension = WarTheaterPersistenceRules.canonicalDimension(dimension)
                .orElseThrow(() -> new IllegalArgumentException("dimension"));
            if (issuedAt < 0L || expiresAt <= issuedAt
                || expiresAt - issuedAt > MAX_RETURN_TICKS) {
                throw new IllegalArgumentException("return interval");
            }
            // Detachment and origin node are either both present or both absent.
            if ((detachmentId == null) != (originNodeId == null)) {
                throw new IllegalArgumentException("detachment origin");
            }
        }

        /**
         * Builds a copy with released set to true, so the compact constructor checks run again on
         * the copy.
         */
        ReturnMarker releasedMarker() {
            return new ReturnMarker(
                entityId,
                ownerMindId,
                recoveringMindId,
                detachmentId,
                originNodeId,
                destinationNodeId,
                dimension,
                issuedAt,
                expiresAt,
                true
            );
        }
    }

    /**
     * Tries three sources in order: the exact origin node, then the live core, then the nearest
     * supplied non-core node. It returns null when owner, dimension or nodes is null, or when no
     * candidate qualifies.
     */
    public static TerritoryNodeRecord destination(
        UUID owner,
        String dimension,
        long position,
        UUID origin,
        UUID liveCore,
        List<TerritoryNodeRecord> nodes,
        Set<UUID> supplied
    ) {
        if (owner == null || dimension == null || nodes == null) {
            return null;
        }
        // Only active nodes owned by this Mind in the same dimension are candidates. Null entries
        // are skipped.
        List<TerritoryNodeRecord> owned = nodes.stream()
            .filter(Objects::nonNull)
            .filter(node -> node.active()
                && owner.equals(node.ownerMindId())
                && dimension.equals(node.dimension()))
            .toList();
        if (origin != null) {
            // With an origin, only that exact owned node qualifies; no other
            // node is substituted when it is absent.
            return owned.stream().filter(node -> origin.equals(node.nodeId())).findFirst().orElse(null);
        }
        // The live core is used only if it is an owned CORE node; otherwise the search falls
        // through to supplied nodes.
        if (liveCore != null) {
            TerritoryNodeRecord core = owned.stream()
                .filter(node -> liveCore.equals(node.nodeId()) && node.kind() == TerritoryNodeKind.CORE)
                .findFirst()
                .orElse(null);
            if (core != null) {
                return core;
            }
        }
        // A null supplied set matches no node, so the fallback then returns null.
        Set<UUID> suppliedIds = supplied == null ? Set.of() : supplied;
        BlockPos from = BlockPos.of(position);
        // Candidates are ranked by squared distance, with ties broken by nodeId. Two nodes both 25
        // blocks² away resolve to the smaller UUID, so the choice is deterministic.
        return owned.stream()
            .filter(node -> node.kind() != TerritoryNodeKind.CORE
                && suppliedIds.contains(node.nodeId()))
            .min(Comparator
                .comparingDouble((TerritoryNodeRecord node) ->
                    distanceSquared(from, BlockPos.of(node.packedPosition())))
                .thenComparing(TerritoryNodeRecord::nodeId))
            .orElse(null);
    }

    /**
     * Differences are taken in long before squaring, so extreme coordinates cannot overflow int
     * arithmetic.
     */
    private static double distanceSquared(BlockPos from, BlockPos to) {
        long dx = (long) to.getX() - from.getX();
        long dy = (long) to.getY() - from.getY();
        long dz = (long) to.getZ() - from.getZ();
        return (double) dx * dx + (double) dy * dy + (double) dz * dz;
    }

    /** The exact token continues returning while conflict lasts and it is not yet home. */
    public static boolean continues(
        ReturnMarker marker,
        UUID entityId,
        UUID owner,
        String dimension,
        long now,
        boolean conflict,
        boolean atHome
    ) {
        // The window is half-open, [issuedAt, expiresAt). The dimension is compared to the
        // marker's canonical form, so callers must pass the canonical string. The recovering Mind
        // and the released flag are not consulted here.
        return marker != null
            && marker.entityId().equals(entityId)
            && marker.ownerMindId().equals(owner)
            && marker.dimension().equals(dimension)
            && now >= marker.issuedAt()
            && now < marker.expiresAt()
            && conflict
            && !atHome;
    }

    /**
     * Only acts on a RETURNING record once at least MAX_RETURN_TICKS have elapsed since
     * lastMaterializedTick; a tick before that point leaves the record unchanged. With last 1000,
     * tick 13000 converts it and tick 12999 does not. The order is reset to HOLD with no target
     * before the state change.
     */
    public static WarDetachmentRecord finishReturn(WarDetachmentRecord record, long now) {
        if (record == null || record.state() != WarDetachmentState.RETURNING
            || now < record.lastMaterializedTick()
            || now - record.lastMaterializedTick() < MAX_RETURN_TICKS) {
            return record;
        }
        return WarDetachmentMovementRules.withState(
            record.withOrder(WarDetachmentOrder.HOLD, null),
            WarDetachmentState.ABSTRACT,
            now
        );
    }

    /**
     * Same release, but with no front to adjust.
     */
    public static Release releaseOnce(ReturnMarker marker, WarDetachmentRecord detachment) {
        return releaseOnce(marker, detachment, null);
    }

    public static Release releaseOnce(
        ReturnMarker marker,
        WarDetachmentRecord detachment,
        WarFrontRecord front
    ) {
        Objects.requireNonNull(marker);
        // An already released token returns its inputs unchanged, so a second call cannot take
        // away strength twice.
        if (marker.released()) {
            return new Release(marker, detachment, front);
        }
        WarDetachmentRecord remaining = detachment;
        WarFrontRecord remainingFront = front;
        // The detachment must match the token on detachment id, source Mind and origin node. A
        // token without a detachment id never matches.
        if (detachment != null
            && detachment.detachmentId().equals(marker.detachmentId())
            && detachment.sourceMindId().equals(marker.ownerMindId())
            && detachment.originNodeId().equals(marker.originNodeId())) {
            // Strength drops by one and is floored at 0; every other field is copied.
            remaining = new WarDetachmentRecord(
                detachment.detachmentId(),
                detachment.sourceMindId(),
                detachment.campaignId(),
                detachment.frontId(),
                detachment.roleMix(),
                detachment.originNodeId(),
                detachment.targetNodeId(),
                detachment.order(),
                Math.max(0, detachment.strength() - 1),
                detachment.maxStrength(),
                detachment.state(),
                detachment.lastMaterializedTick(),
                detachment.createdAtTick()
            );
            // Adjust the front only when the detachment actually lost a unit
            // and the front belongs to the same campaign and owner Mind.
            if (remaining.strength() < detachment.strength()
                && front != null
                && front.frontId().equals(detachment.frontId())
                && (marker.ownerMindId().equals(front.firstMindId())
                    || marker.ownerMindId().equals(front.secondMindId()))
                && detachment.campaignId().equals(WarStrategyFactRules.campaignIdFor(
                front.firstMindId(),
                front.secondMindId()
            ))) {
                // Picks the owner's side of the front by comparing it with the first Mind.
                boolean first = marker.ownerMindId().equals(front.firstMindId());
                int committed = first
                    ? front.firstCommittedStrength()
                    : front.secondCommittedStrength();
                int reserve = first
                    ? front.firstReserve()
                    : front.secondReserve();
                // Committed strength is used first, then reserve. For example, committed 0 with
                // reserve 3 becomes reserve 2, and reserve 0 stays 0.
                if (committed > 0) {
                    committed--;
                } else {
                    reserve = Math.max(0, reserve - 1);
                }

                // Only the owner's committed and reserve values change; the other side's values
                // are copied as they were.
                remainingFront = new WarFrontRecord(
                    front.frontId(),
                    front.firstMindId(),
                    front.secondMindId(),
                    front.firstNodeId(),
                    front.secondNodeId(),
                    front.status(),
                    front.control(),
                    first ? committed : front.firstCommittedStrength(),
                    first ? reserve : front.firstReserve(),
                    front.firstObjective(),
                    first ? front.secondCommittedStrength() : committed,
                    first ? front.secondReserve() : reserve,
                    front.secondObjective(),
                    front.lastLoadedBattleTick(),
                    front.lastBackgroundSimulationTick()
                );
            }
        }
        // The returned marker is always released, even when no detachment matched, so the token is
        // consumed either way.
        return new Release(marker.releasedMarker(), remaining, remainingFront);
    }

    /**
     * Holds the outputs of releaseOnce. Detachment and front are the inputs themselves, possibly
     * null, whenever nothing was adjusted.
     */
    public record Release(
        ReturnMarker marker,
        WarDetachmentRecord detachment,
        WarFrontRecord front
    ) {
    }

    /**
     * Optional ids are written only when present; fromTag reads a missing key back as null.
     */
    public static CompoundTag toTag(ReturnMarker marker) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("EntityId", marker.entityId());
        tag.putUUID("OwnerMind", marker.ownerMindId());
        tag.putUUID("RecoveringMind", marker.recoveringMindId());
        if (marker.detachmentId() != null) {
            tag.putUUID("DetachmentId", marker.detachmentId());
        }
        if (marker.originNodeId() != null) {
            tag.putUUID("OriginNode", marker.originNodeId());
        }
        if (marker.destinationNodeId() != null) {
            tag.putUUID("DestinationNode", marker.destinationNodeId());
        }
        tag.putString("Dimension", marker.dimension());
        tag.putLong("IssuedAt", marker.issuedAt());
        tag.putLong("ExpiresAt", marker.expiresAt());
        tag.putBoolean("Released", marker.released());
        return tag;
    }

    public static Optional<ReturnMarker> fromTag(CompoundTag tag) {
        // The three required ids must be present as UUIDs, or the tag is rejected.
        if (tag == null || !tag.hasUUID("EntityId") || !tag.hasUUID("OwnerMind")
            || !tag.hasUUID("RecoveringMind")) {
            return Optional.empty();
        }
        // An optional key that is present but not stored as a UUID rejects the whole tag instead
        // of being dropped.
        for (String optional : List.of("DetachmentId", "OriginNode", "DestinationNode")) {
            if (tag.contains(optional) && !tag.hasUUID(optional)) {
                return Optional.empty();
            }
        }
        // Invalid contents, such as a bad dimension or interval, make the constructor throw, and
        // the exception is mapped to an empty result.
        try {
            return Optional.of(new ReturnMarker(
                tag.getUUID("EntityId"),
                tag.getUUID("OwnerMind"),
                tag.getUUID("RecoveringMind"),
                optionalUuid(tag, "DetachmentId"),
                optionalUuid(tag, "OriginNode"),
                optionalUuid(tag, "DestinationNode"),
                tag.getString("Dimension"),
                tag.getLong("IssuedAt"),
                tag.getLong("ExpiresAt"),
                tag.getBoolean("Released")
            ));
        } catch (IllegalArgumentException | NullPointerException unsafe) {
            return Optional.empty();
        }
    }

    private static UUID optionalUuid(CompoundTag tag, String key) {
        return tag.hasUUID(key) ? tag.getUUID(key) : null;
    }
}
