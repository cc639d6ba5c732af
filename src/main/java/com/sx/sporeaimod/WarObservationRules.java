/*
 * Applies rules to collections of WarObservationRecord: deterministic ids, expiry by lastSeenTick,
 * filtering by observer, capping per observer and subject pair, and removal by observer or
 * subject. Read methods return new lists ordered by observationId through sortForSave, so results
 * do not depend on input order. The two removal methods instead mutate the caller's list and
 * return how many entries they dropped. enforceSubjectCap ranks each pair's records with
 * EVICTION_ORDER.
 */
package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Pure ownership, freshness and bounded-cache rules for first-class War observations. */
public final class WarObservationRules {
    /**
     * The prefix keeps these hashed keys apart from other name-based UUIDs built from the same
     * ids.
     */
    private static final String OBSERVATION_NAMESPACE = "spore_ai:war_observation/";

    private WarObservationRules() {
    }

    /** Stable id for one observer's slot about one subject, kind and packed position. */
    public static UUID observationId(
            UUID observerMindId,
            UUID subjectMindId,
            WarObservationKind kind,
            long packedPosition
    ) {
        if (observerMindId == null) {
            throw new IllegalArgumentException("observer MindId is required");
        }
        if (subjectMindId == null) {
            throw new IllegalArgumentException("subject MindId is required");
        }
        if (kind == null) {
            throw new IllegalArgumentException("observation kind is required");
        }
        if (observerMindId.equals(subjectMindId)) {
            throw new IllegalArgumentException("a Mind cannot observe itself as an enemy fact");
        }
        // Including the position gives separate slots for the same subject and kind at different
        // places, and repeating the same inputs always yields the same id.
        String key = OBSERVATION_NAMESPACE + observerMindId + "/" + subjectMindId + "/" + kind.name()
                + "/" + packedPosition;
        // nameUUIDFromBytes yields a name-based (MD5) UUID, so the id depends only on the key
        // text.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    /** Inclusive freshness boundary; a negative ttl counts as zero. */
    public static boolean isExpired(
            WarObservationRecord observation,
            long currentTick,
            long ttlTicks
    ) {
        if (observation == null) {
            return true;
        }
        // With ttl 100 and lastSeenTick 1000, tick 1100 gives age 100, which is still fresh, and
        // tick 1101 is expired. A lastSeenTick ahead of currentTick gives a negative age and never
        // expires.
        long ttl = Math.max(0L, ttlTicks);
        long age = currentTick - observation.lastSeenTick();
        return age > ttl;
    }

    /**
     * Fresh observations held by the given observer, in saved order. Filters by observer and
     * freshness only.
     */
    public static List<WarObservationRecord> visibleObservations(
            Collection<WarObservationRecord> observations,
            UUID observerMindId,
            long currentTick,
            long ttlTicks
    ) {
        if (observations == null || observations.isEmpty() || observerMindId == null) {
            return List.of();
        }
        ArrayList<WarObservationRecord> visible = new ArrayList<>();
        for (WarObservationRecord observation : observations) {
            if (observation == null || !observerMindId.equals(observation.observerMindId())
                    || isExpired(observation, currentTick, ttlTicks)) {
                continue;
            }
            visible.add(observation);
        }
        return sortForSave(visible);
    }

    /**
     * Applies the per-(observer,subject) cap. Least-confident and then oldest observations are
     * evicted; ties are deterministic by observation id.
     */
    public static List<WarObservationRecord> enforceSubjectCap(
            Collection<WarObservationRecord> observations,
            int maxPerSubject
    ) {
        if (observations == null || observations.isEmpty()) {
            return List.of();
        }
        // A zero or negative cap keeps nothing.
        int cap = Math.max(0, maxPerSubject);
        if (cap == 0) {
            return List.of();
        }
        Map<String, List<WarObservationRecord>> byPair = new LinkedHashMap<>();
        for (WarObservationRecord observation : observations) {
            if (observation == null) {
                continue;
            }
            // The two UUIDs joined by a separator form the grouping key.
            String key = observation.observerMindId() + "|" + observation.subjectMindId();
            byPair.computeIfAbsent(key, ignored -> new ArrayList<>()).add(observation);
        }
        ArrayList<WarObservationRecord> retained = new ArrayList<>();
        for (List<WarObservationRecord> group : byPair.values()) {
            ArrayList<WarObservationRecord> sorted = new ArrayList<>(group);
            if (sorted.size() <= cap) {
                retained.addAll(sorted);
                continue;
            }
            // EVICTION_ORDER sorts ascending by confidence, then lastSeenTick, then id, so keeping
            // the tail keeps the most confident and most recent. With cap 2 and confidences 0.2,
            // 0.9, 0.5, it keeps 0.5 and 0.9.
            sorted.sort(EVICTION_ORDER);
            retained.addAll(sorted.subList(sorted.size() - cap, sorted.size()));
        }
        return sortForSave(retained);
    }

    /** Stable saved-data order independent of Set/List insertion history. */
    public static List<WarObservationRecord> sortForSave(
            Collection<WarObservationRecord> observations
    ) {
        if (observations == null || observations.isEmpty()) {
            return List.of();
        }
        // Nulls are dropped, and Stream.toList returns an unmodifiable list, as does List.of, so
        // callers cannot edit the results.
        return observations.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(WarObservationRecord::observationId))
                .toList();
    }

    /**
     * Null entries are kept; the list must support removeIf.
     */
    public static int removeObserver(List<WarObservationRecord> observations, UUID observerMindId) {
        if (observations == null || observerMindId == null) {
            return 0;
        }
        int before = observations.size();
        observations.removeIf(observation -> observation != null
                && observerMindId.equals(observation.observerMindId()));
        return before - observations.size();
    }

    public static int removeSubject(List<WarObservationRecord> observations, UUID subjectMindId) {
        if (observations == null || subjectMindId == null) {
            return 0;
        }
        int before = observations.size();
        observations.removeIf(observation -> observation != null
                && subjectMindId.equals(observation.subjectMindId()));
        return before - observations.size();
    }

    /**
     * Comparison is ascending, so the first elements in this order are evicted first.
     */
    private static final Comparator<WarObservationRecord> EVICTION_ORDER =
            Comparator.comparingDouble(WarObservationRecord::confidence)
                    .thenComparingLong(WarObservationRecord::lastSeenTick)
                    .thenComparing(WarObservationRecord::observationId);
}
