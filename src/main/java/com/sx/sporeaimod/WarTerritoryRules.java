/*
 * Derives stable name-based UUIDs for a mind's core territory node and for a front between two
 * nodes, rebuilds a core node record while keeping prior state, and works out which war fronts
 * should exist. desiredFronts keeps active, owned, supplied nodes, then pairs opposing nodes from
 * each campaign whose pair key is in the conflict set when they share a dimension and their
 * control ranges overlap. Candidates are walked in front-id order: the first maxActiveFronts per
 * pair key become active and the rest dormant, and existing fronts with the same id are reused.
 * All methods are static and keep no state.
 */
package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;

final class WarTerritoryRules {
    private static final String CORE_NODE_NAMESPACE = "spore_ai:war_territory/core/";
    private static final String FRONT_NAMESPACE = "spore_ai:war_territory/front/";

    private WarTerritoryRules() {
    }

    /**
     * The same mind and canonical dimension always give the same UUID. A dimension with no
     * canonical form from WarTheaterPersistenceRules throws instead of producing an id.
     */
    static UUID coreNodeId(final UUID mindId, final String dimension) {
        if (mindId == null) {
            throw new IllegalArgumentException("MindId is required");
        }
        final String canonicalDimension = WarTheaterPersistenceRules.canonicalDimension(dimension)
                .orElseThrow(() -> new IllegalArgumentException("invalid dimension"));
        return namedId(CORE_NODE_NAMESPACE + mindId + "/" + canonicalDimension);
    }

    /**
     * Joining the two ids in string order makes the result independent of argument order, so
     * frontId(a, b) equals frontId(b, a). Passing the same id twice is rejected.
     */
    static UUID frontId(final UUID firstNodeId, final UUID secondNodeId) {
        if (firstNodeId == null || secondNodeId == null || firstNodeId.equals(secondNodeId)) {
            throw new IllegalArgumentException("front requires two distinct node IDs");
        }
        final String first = firstNodeId.toString();
        final String second = secondNodeId.toString();
        final String pair = first.compareTo(second) <= 0 ? first + "/" + second : second + "/" + first;
        return namedId(FRONT_NAMESPACE + pair);
    }

    /**
     * The existing record is carried forward only if it has the same derived node id, the same
     * owner and kind CORE. Otherwise the node counts as new: createdTick becomes now and capacity
     * and reserve start at 0. The record is always marked active with a 0.0 field and a null
     * field, and it stores the dimension exactly as passed, not its canonical form.
     */
    static TerritoryNodeRecord coreRecord(
            final TerritoryNodeRecord existing,
            final UUID mindId,
            final String dimension,
            final long packedPosition,
            final UUID physicalAnchorId,
            final long now,
            final int controlRadius
    ) {
        final UUID nodeId = coreNodeId(mindId, dimension);
        final TerritoryNodeRecord prior = existing != null
                && nodeId.equals(existing.nodeId())
                && mindId.equals(existing.ownerMindId())
                && existing.kind() == TerritoryNodeKind.CORE ? existing : null;
        final long createdTick = prior == null ? now : prior.createdTick();
        final int capacity = prior == null ? 0 : prior.garrisonCapacity();
        final int reserve = prior == null ? 0 : prior.abstractReserve();
        return new TerritoryNodeRecord(
                nodeId, mindId, TerritoryNodeKind.CORE, dimension, packedPosition,
                controlRadius, true, physicalAnchorId, capacity, reserve, 0.0D,
                null, createdTick, now
        );
    }

    static List<WarFrontRecord> desiredFronts(
            final Collection<TerritoryNodeRecord> nodes,
            final Collection<WarCampaignRecord> campaigns,
            final Set<String> conflictPairKeys,
            final Set<UUID> suppliedNodeIds,
            final int maxActiveFronts,
            final Collection<WarFrontRecord> existingFronts
    ) {
        // Any missing required collection yields an empty list, while a null existingFronts simply
        // means no fronts are reused.
        if (nodes == null || campaigns == null || conflictPairKeys == null || suppliedNodeIds == null) {
            return List.of();
        }
        final Map<UUID, WarFrontRecord> existing = new HashMap<>();
        if (existingFronts != null) {
            for (WarFrontRecord front : existingFronts) {
                if (front != null) {
                    existing.put(front.frontId(), front);
                }
            }
        }
        // Nodes must be active, have an owner and appear in suppliedNodeIds to take part in any
        // front.
        final List<TerritoryNodeRecord> validNodes = nodes.stream()
                .filter(node -> node != null && node.active() && node.ownerMindId() != null && suppliedNodeIds.contains(node.nodeId()))
                .toList();
        // Sorted by front id so the active/dormant split per campaign is deterministic.
        final TreeMap<UUID, CandidateFront> candidates = new TreeMap<>();
        for (WarCampaignRecord campaign : campaigns) {
            if (campaign == null) {
                continue;
            }
            // The pair key both gates the campaign against the conflict set and groups candidates
            // for the active-front limit, so campaigns sharing a key also share one count.
            final String pairKey = MindConflictRules.pairKey(campaign.firstMindId(), campaign.secondMindId());
            if (!conflictPairKeys.contains(pairKey)) {
                continue;
            }
            final List<TerritoryNodeRecord> firstNodes = validNodes.stream()
                    .filter(node -> campaign.firstMindId().equals(node.ownerMindId())).toList();
            final List<TerritoryNodeRecord> secondNodes = validNodes.stream()
                    .filter(node -> campaign.secondMindId().equals(node.ownerMindId())).toList();
            for (TerritoryNodeRecord first : firstNodes) {
                for (TerritoryNodeRecord second : secondNodes) {
                    if (first.nodeId().equals(second.nodeId()) || !first.dimension().equals(second.dimension())
                            || !rangesContest(first, second)) {
                        continue;
                    }
                    final UUID frontId = frontId(first.nodeId(), second.nodeId());
                    // putIfAbsent keeps the first campaign seen when the same node pair is found
                    // again through another campaign.
                    candidates.putIfAbsent(frontId, new CandidateFront(
                            frontId, pairKey, campaign, first.nodeId(), second.nodeId()));
                }
            }
        }
        final Map<String, Integer> activeByCampaign = new HashMap<>();
        final ArrayList<WarFrontRecord> result = new ArrayList<>();
        for (CandidateFront candidate : candidates.values()) {
            // index counts earlier candidates with this pair key in ascending front-id order. With
            // maxActiveFronts 2 and three candidates, indices 0 and 1 are active and index 2 is
            // dormant. A negative limit makes every front dormant.
            final int index = activeByCampaign.getOrDefault(candidate.pairKey(), 0);
            final boolean active = index < Math.max(0, maxActiveFronts);
            activeByCampaign.put(candidate.pairKey(), index + 1);
            final WarFrontRecord previous = existing.get(candidate.frontId());
            // An active front that is new or was dormant starts at SCOUTING; an already running
            // front keeps its status. A front over the limit becomes DORMANT.
            final WarFrontStatus status = active
                    ? previous == null || previous.status() == WarFrontStatus.DORMANT
                    ? WarFrontStatus.SCOUTING : previous.status()
                    : WarFrontStatus.DORMANT;
            result.add(copyFront(candidate, previous, status));
        }
        return List.copyOf(result);
    }

    /**
     * A new front starts with zero strengths and reserves and no objectives. A previous front
     * keeps every stored field, including its own mind and node ids, and only its status is
     * replaced.
     */
    private static WarFrontRecord copyFront(
            final CandidateFront candidate,
            final WarFrontRecord previous,
            final WarFrontStatus status
    ) {
        if (previous == null) {
            return new WarFrontRecord(
                    candidate.frontId(), candidate.campaign().firstMindId(), candidate.campaign().secondMindId(),
                    candidate.firstNodeId(), candidate.secondNodeId(), status, 0.0D,
                    0, 0, WarFrontRecord.Objective.NONE,
                    0, 0, WarFrontRecord.Objective.NONE,
                    0L, 0L
            );
        }
        return new WarFrontRecord(
                previous.frontId(), previous.firstMindId(), previous.secondMindId(),
                previous.firstNodeId(), previous.secondNodeId(), status, previous.control(),
                previous.firstCommittedStrength(), previous.firstReserve(), previous.firstObjective(),
                previous.secondCommittedStrength(), previous.secondReserve(), previous.secondObjective(),
                previous.lastLoadedBattleTick(), previous.lastBackgroundSimulationTick()
        );
    }

    /**
     * Nodes contest when their Euclidean distance is at most the sum of their radii. For example,
     * (0,0,0) and (30,40,0) are 50 apart, so radii 20 and 30 (range 50) contest. Squaring in long
     * and double avoids int overflow.
     */
    private static boolean rangesContest(final TerritoryNodeRecord first, final TerritoryNodeRecord second) {
        final BlockPos a = BlockPos.of(first.packedPosition());
        final BlockPos b = BlockPos.of(second.packedPosition());
        final long dx = (long) a.getX() - b.getX();
        final long dy = (long) a.getY() - b.getY();
        final long dz = (long) a.getZ() - b.getZ();
        final long range = (long) first.controlRadius() + second.controlRadius();
        return (double) dx * dx + (double) dy * dy + (double) dz * dz <= (double) range * range;
    }

    /**
     * nameUUIDFromBytes gives an MD5-based version 3 UUID, so equal strings always map to equal
     * ids.
     */
    private static UUID namedId(final String value) {
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Holds one pairing before it becomes a WarFrontRecord, keeping its pair key for the
     * per-campaign count and its campaign for the mind ids of new fronts.
     */
    private record CandidateFront(
            UUID frontId,
            String pairKey,
            WarCampaignRecord campaign,
            UUID firstNodeId,
            UUID secondNodeId
    ) {
    }
}
