/*
 * Shrinks a war situation into a bounded form for a strategy request and gives its UUIDs short
 * aliases. prepare sorts and caps supplied nodes and visible enemies, picks the self-made
 * observations and the diplomatic events touching visible minds, then builds an AliasTable from
 * exactly those selections plus the request targets and the player order target. The table maps
 * minds to M0.., nodes to N0.. and the campaign to C0, and resolveTargets maps target aliases back
 * to UUIDs, rejecting any not among the fresh legal targets. Sorting by UUID and by fixed
 * tie-breakers makes equal input give the same aliases and order.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class WarStrategyCompactProtocol {
    /**
     * Caps on how many items of each kind prepare keeps; the rest are dropped after sorting, not
     * summarized.
     */
    public static final int MAX_OBSERVATIONS = 6;
    public static final int MAX_DIPLOMATIC_EVENTS = 3;
    public static final int MAX_SUPPLIED_NODES = 8;
    public static final int MAX_VISIBLE_ENEMIES = 6;

    private WarStrategyCompactProtocol() {
    }

    /**
     * Bundles the inputs with their selections and alias table; the compact constructor copies
     * each list and turns a null list into an empty one, while request, snapshot and playerOrder
     * may stay null.
     */
    public record Prepared(
            WarStrategyRequest request,
            WarSituationSnapshot snapshot,
            WarDiplomaticContext diplomacy,
            WarPlayerOrderRules.Order playerOrder,
            List<UUID> suppliedNodeIds,
            List<UUID> visibleEnemyMindIds,
            List<WarObservationRecord> observations,
            List<MajorRelationEvent> diplomaticEvents,
            AliasTable aliases) {
        public Prepared {
            suppliedNodeIds = suppliedNodeIds == null ? List.of() : List.copyOf(suppliedNodeIds);
            visibleEnemyMindIds = visibleEnemyMindIds == null ? List.of() : List.copyOf(visibleEnemyMindIds);
            observations = observations == null ? List.of() : List.copyOf(observations);
            diplomaticEvents = diplomaticEvents == null ? List.of() : List.copyOf(diplomaticEvents);
        }
    }

    /**
     * Maps between UUIDs and short aliases; the constructor copies each map and exposes it only as
     * an unmodifiable view.
     */
    public static final class AliasTable {
        private final UUID campaignId;
        private final UUID selfMindId;
        private final Map<UUID, String> mindAliases;
        private final Map<UUID, String> nodeAliases;
        /**
         * targetAliases holds the request targets with their node alias, and targetReverseLookup
         * is its inverse, which resolveTargets reads.
         */
        private final Map<UUID, String> targetAliases;
        private final Map<String, UUID> targetReverseLookup;

        private AliasTable(UUID campaignId,
                           UUID selfMindId,
                           Map<UUID, String> mindAliases,
                           Map<UUID, String> nodeAliases,
                           Map<UUID, String> targetAliases,
                           Map<String, UUID> targetReverseLookup) {
            this.campaignId = campaignId;
            this.selfMindId = selfMindId;
            this.mindAliases = Collections.unmodifiableMap(new LinkedHashMap<>(mindAliases));
            this.nodeAliases = Collections.unmodifiableMap(new LinkedHashMap<>(nodeAliases));
            this.targetAliases = Collections.unmodifiableMap(new LinkedHashMap<>(targetAliases));
            this.targetReverseLookup = Collections.unmodifiableMap(new LinkedHashMap<>(targetReverseLookup));
        }

        /**
         * Only the table's own campaign maps to C0; any other or null id gives ?.
         */
        public String campaignAlias(UUID value) {
            return value != null && value.equals(campaignId) ? "C0" : "?";
        }

        /**
         * When the self mind was known it is M0; unknown and null ids both give ?.
         */
        public String mindAlias(UUID value) {
            return value == null ? "?" : mindAliases.getOrDefault(value, "?");
        }

        public String nodeAlias(UUID value) {
            return value == null ? "?" : nodeAliases.getOrDefault(value, "?");
        }

        public Map<UUID, String> targetAliases() {
            return targetAliases;
        }

        public Map<String, UUID> targetReverseLookup() {
            return targetReverseLookup;
        }

        /**
         * All or nothing: a null or empty alias list gives an empty list, but a null or repeated
         * alias, an alias missing from the reverse lookup, or a target absent from
         * freshLegalTargets gives Optional.empty for the whole call, e.g. [N2, N2] is rejected
         * even when N2 is legal.
         */
        public Optional<List<UUID>> resolveTargets(Collection<String> aliases, Collection<UUID> freshLegalTargets) {
            if (aliases == null || aliases.isEmpty()) {
                return Optional.of(List.of());
            }
            Set<UUID> fresh = new LinkedHashSet<>();
            if (freshLegalTargets != null) {
                for (UUID target : freshLegalTargets) {
                    if (target != null) {
                        fresh.add(target);
                    }
                }
            }
            Set<String> seenAliases = new LinkedHashSet<>();
            List<UUID> resolved = new ArrayList<>();
            for (String alias : aliases) {
                // add returns false for a repeated alias, which rejects the whole set.
                if (alias == null || !seenAliases.add(alias)) {
                    return Optional.empty();
                }
                UUID target = targetReverseLookup.get(alias);
                if (target == null || !fresh.contains(target)) {
                    return Optional.empty();
                }
                resolved.add(target);
            }
            return Optional.of(List.copyOf(resolved));
        }
    }

    /**
     * request, snapshot, diplomacy and playerOrder may each be null; aliases are built from the
     * already capped lists, so an id cut by a cap gets no alias unless another selection or the
     * request brings it in.
     */
    public static Prepared prepare(WarStrategyRequest request,
                                   WarSituationSnapshot snapshot,
                                   WarDiplomaticContext diplomacy,
                                   WarPlayerOrderRules.Order playerOrder) {
        WarDiplomaticContext safeDiplomacy = diplomacy == null ? WarDiplomaticContext.none() : diplomacy;
        // boundedSorted keeps the lowest UUIDs by compareTo, e.g. ten supplied nodes leave the
        // eight smallest.
        List<UUID> suppliedNodeIds = boundedSorted(
                snapshot == null ? List.of() : snapshot.suppliedNodeIds(), MAX_SUPPLIED_NODES);
        List<UUID> visibleEnemyMindIds = boundedSorted(
                snapshot == null ? List.of() : snapshot.visibleEnemyMindIds(), MAX_VISIBLE_ENEMIES);
        List<WarObservationRecord> observations = selectedObservations(snapshot);
        List<MajorRelationEvent> events = selectedEvents(snapshot, safeDiplomacy);
        AliasTable aliases = aliases(request, snapshot, playerOrder, suppliedNodeIds, visibleEnemyMindIds, observations, events);
        return new Prepared(request, snapshot, safeDiplomacy, playerOrder, suppliedNodeIds,
                visibleEnemyMindIds, observations, events, aliases);
    }

    /**
     * Keeps only observations made by the snapshot's own mind, highest confidence first, then most
     * recent, then falls back through kind, subject, dimension, position and id so that ties are
     * settled by content rather than input order; the first six are returned.
     */
    private static List<WarObservationRecord> selectedObservations(WarSituationSnapshot snapshot) {
        if (snapshot == null || snapshot.observations() == null) {
            return List.of();
        }
        List<WarObservationRecord> selected = new ArrayList<>();
        for (WarObservationRecord observation : snapshot.observations()) {
            if (observation != null && snapshot.mindId().equals(observation.observerMindId())) {
                selected.add(observation);
            }
        }
        selected.sort(Comparator.comparingDouble(WarObservationRecord::confidence).reversed()
                .thenComparing(Comparator.comparingLong(WarObservationRecord::lastSeenTick).reversed())
                .thenComparing(o -> o.kind().name())
                .thenComparing(WarObservationRecord::subjectMindId, Comparator.nullsFirst(UUID::compareTo))
                .thenComparing(WarObservationRecord::dimension)
                .thenComparingLong(WarObservationRecord::packedPosition)
                .thenComparing(WarObservationRecord::observationId));
        return List.copyOf(selected.subList(0, Math.min(MAX_OBSERVATIONS, selected.size())));
    }

    /**
     * Keeps an event only if each non-null end is the self mind or a visible enemy, so an event
     * with both ends null passes; this uses the snapshot's full visible-enemy list, not the capped
     * one, and returns the three newest.
     */
    private static List<MajorRelationEvent> selectedEvents(WarSituationSnapshot snapshot,
                                                           WarDiplomaticContext diplomacy) {
        if (snapshot == null || diplomacy.recentEvents().isEmpty()) {
            return List.of();
        }
        Set<UUID> visiblePair = new LinkedHashSet<>(snapshot.visibleEnemyMindIds());
        visiblePair.add(snapshot.mindId());
        List<MajorRelationEvent> selected = new ArrayList<>();
        for (MajorRelationEvent event : diplomacy.recentEvents()) {
            if (event == null) {
                continue;
            }
            // && binds tighter than ||, so each half reads "this end is set and not visible".
            if (event.sourceMindId() != null && !visiblePair.contains(event.sourceMindId())
                    || event.targetMindId() != null && !visiblePair.contains(event.targetMindId())) {
                continue;
            }
            selected.add(event);
        }
        selected.sort(Comparator.comparingLong(MajorRelationEvent::gameTime).reversed()
                .thenComparing(MajorRelationEvent::reason)
                .thenComparing(MajorRelationEvent::sourceMindId, Comparator.nullsFirst(UUID::compareTo))
                .thenComparing(MajorRelationEvent::targetMindId, Comparator.nullsFirst(UUID::compareTo))
                .thenComparing(MajorRelationEvent::playerId, Comparator.nullsFirst(UUID::compareTo)));
        return List.copyOf(selected.subList(0, Math.min(MAX_DIPLOMATIC_EVENTS, selected.size())));
    }

    private static AliasTable aliases(WarStrategyRequest request,
                                      WarSituationSnapshot snapshot,
                                      WarPlayerOrderRules.Order playerOrder,
                                      List<UUID> suppliedNodeIds,
                                      List<UUID> visibleEnemyMindIds,
                                      List<WarObservationRecord> observations,
                                      List<MajorRelationEvent> events) {
        // Ids come from the snapshot when there is one, otherwise from the request.
        UUID campaignId = snapshot != null ? snapshot.campaignId() : request == null ? null : request.campaignId();
        UUID selfMindId = snapshot != null ? snapshot.mindId() : request == null ? null : request.mindId();

        Set<UUID> minds = new LinkedHashSet<>();
        if (selfMindId != null) {
            minds.add(selfMindId);
        }
        minds.addAll(visibleEnemyMindIds);
        for (WarObservationRecord observation : observations) {
            if (observation.subjectMindId() != null) {
                minds.add(observation.subjectMindId());
            }
        }
        for (MajorRelationEvent event : events) {
            if (event.sourceMindId() != null) {
                minds.add(event.sourceMindId());
            }
            if (event.targetMindId() != null) {
                minds.add(event.targetMindId());
            }
        }
        // The self mind is taken out and fixed at M0, so other minds are numbered from M1 in UUID
        // order, e.g. self S and others sorting A before B give S M0, A M1, B M2.
        List<UUID> sortedMinds = sorted(minds);
        sortedMinds.remove(selfMindId);
        LinkedHashMap<UUID, String> mindAliases = new LinkedHashMap<>();
        if (selfMindId != null) {
            mindAliases.put(selfMindId, "M0");
        }
        for (int index = 0; index < sortedMinds.size(); index++) {
            mindAliases.put(sortedMinds.get(index), "M" + (index + 1));
        }

        // Supplied nodes, request targets and the player order target share one N numbering from
        // N0, so a target has the same alias wherever it appears.
        Set<UUID> nodes = new LinkedHashSet<>();
        nodes.addAll(suppliedNodeIds);
        if (request != null) {
            nodes.addAll(request.targetIds());
        }
        if (playerOrder != null && playerOrder.targetId() != null) {
            nodes.add(playerOrder.targetId());
        }
        List<UUID> sortedNodes = sorted(nodes);
        LinkedHashMap<UUID, String> nodeAliases = new LinkedHashMap<>();
        for (int index = 0; index < sortedNodes.size(); index++) {
            nodeAliases.put(sortedNodes.get(index), "N" + index);
        }

        LinkedHashMap<UUID, String> targetAliases = new LinkedHashMap<>();
        LinkedHashMap<String, UUID> targetReverse = new LinkedHashMap<>();
        // Each non-null request target already got a node alias above, so each lands in both
        // target maps under that same alias.
        for (UUID target : request == null ? List.<UUID>of() : sorted(request.targetIds())) {
            String alias = nodeAliases.get(target);
            if (alias != null) {
                targetAliases.put(target, alias);
                targetReverse.put(alias, target);
            }
        }
        return new AliasTable(campaignId, selfMindId, mindAliases, nodeAliases, targetAliases, targetReverse);
    }

    /**
     * Drops nulls and duplicates, then sorts by compareTo; the list stays mutable because aliases
     * removes the self mind from it.
     */
    private static List<UUID> sorted(Collection<UUID> values) {
        List<UUID> sorted = new ArrayList<>();
        if (values != null) {
            for (UUID value : values) {
                if (value != null && !sorted.contains(value)) {
                    sorted.add(value);
                }
            }
        }
        sorted.sort(UUID::compareTo);
        return sorted;
    }

    /**
     * A negative maximum counts as 0 and gives an empty list.
     */
    private static List<UUID> boundedSorted(Collection<UUID> values, int maximum) {
        List<UUID> sorted = sorted(values);
        return List.copyOf(sorted.subList(0, Math.min(Math.max(0, maximum), sorted.size())));
    }
}
