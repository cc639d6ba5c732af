/*
 * Converts mutable relation records to immutable Snapshot records for saving and rebuilds records
 * from them. snapshot reads every field using the record's own first and second ids. restore
 * creates a fresh record and writes each field back through the same setters, replaying events in
 * order. legacyConflict builds a fixed conflict relation for older pair-only data. sortForSave
 * snapshots a collection and orders it by pair key, so the save order does not depend on the
 * collection's order.
 */
package com.sx.sporeaimod;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class MindRelationPersistenceRules {
    /**
     * Event type written into the single major event that legacyConflict adds.
     */
    static final String LEGACY_CONFLICT_MIGRATION = "LEGACY_CONFLICT_MIGRATION";

    private MindRelationPersistenceRules() {
    }

    public record Snapshot(
            UUID firstMindId,
            UUID secondMindId,
            double attitudeFirstToSecond,
            double attitudeSecondToFirst,
            double jealousyFirstToSecond,
            double jealousySecondToFirst,
            double tension,
            double territorialPressure,
            MindRelationState state,
            long lastHostileTick,
            long lastStateChangeTick,
            long warQualifiedUntil,
            long belowHostileSince,
            long neutralCandidateSince,
            long truceUntil,
            List<MajorRelationEvent> majorEvents
    ) {
        /**
         * Both ids are mandatory. A null state becomes NEUTRAL, and a null event list becomes
         * empty. The list is copied immutably, so List.copyOf rejects null events.
         */
        public Snapshot {
            Objects.requireNonNull(firstMindId, "firstMindId");
            Objects.requireNonNull(secondMindId, "secondMindId");
            state = state == null ? MindRelationState.NEUTRAL : state;
            majorEvents = majorEvents == null ? List.of() : List.copyOf(majorEvents);
        }

        /**
         * Delegates to MindConflictRules.pairKey and serves as the sort key in sortForSave.
         */
        public String pairKey() {
            return MindConflictRules.pairKey(firstMindId, secondMindId);
        }
    }

    /**
     * The four directional values are read as first-to-second and second-to-first, using the ids
     * the record reports.
     */
    public static Snapshot snapshot(MindRelationRecord relation) {
        Objects.requireNonNull(relation, "relation");
        UUID first = relation.firstMindId();
        UUID second = relation.secondMindId();
        return new Snapshot(
                first,
                second,
                relation.attitudeToward(first, second),
                relation.attitudeToward(second, first),
                relation.jealousyToward(first, second),
                relation.jealousyToward(second, first),
                relation.tension(),
                relation.territorialPressure(),
                relation.state(),
                relation.lastHostileTick(),
                relation.lastStateChangeTick(),
                relation.warQualifiedUntil(),
                relation.belowHostileSince(),
                relation.neutralCandidateSince(),
                relation.truceUntil(),
                relation.majorEvents());
    }

    public static MindRelationRecord restore(Snapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        // Directions are keyed by the new record's first and second ids. The values saved as
        // first-to-second are written from that record's first id to its second.
        MindRelationRecord relation = MindRelationRecord.create(snapshot.firstMindId(), snapshot.secondMindId());
        UUID first = relation.firstMindId();
        UUID second = relation.secondMindId();
        relation.setAttitudeToward(first, second, snapshot.attitudeFirstToSecond());
        relation.setAttitudeToward(second, first, snapshot.attitudeSecondToFirst());
        relation.setJealousyToward(first, second, snapshot.jealousyFirstToSecond());
        relation.setJealousyToward(second, first, snapshot.jealousySecondToFirst());
        relation.setTension(snapshot.tension());
        relation.setTerritorialPressure(snapshot.territorialPressure());
        relation.setState(snapshot.state());
        relation.setLastHostileTick(snapshot.lastHostileTick());
        relation.setLastStateChangeTick(snapshot.lastStateChangeTick());
        relation.setWarQualifiedUntil(snapshot.warQualifiedUntil());
        relation.setBelowHostileSince(snapshot.belowHostileSince());
        relation.setNeutralCandidateSince(snapshot.neutralCandidateSince());
        relation.setTruceUntil(snapshot.truceUntil());
        // Events are re-added one by one through addMajorEvent, in saved order.
        for (MajorRelationEvent event : snapshot.majorEvents()) {
            relation.addMajorEvent(event);
        }
        return relation;
    }

    /**
     * Builds a CONFLICT record with tension 100 and attitude -30 in both directions. The stored
     * lastHostileTick is kept as given, but the event's tick is clamped at 0, so -5 becomes 0
     * there.
     */
    public static MindRelationRecord legacyConflict(UUID first, UUID second, long lastHostileTick) {
        MindRelationRecord relation = MindRelationRecord.create(first, second);
        UUID canonicalFirst = relation.firstMindId();
        UUID canonicalSecond = relation.secondMindId();
        relation.setState(MindRelationState.CONFLICT);
        relation.setTension(100.0);
        relation.setAttitudeToward(canonicalFirst, canonicalSecond, -30.0);
        relation.setAttitudeToward(canonicalSecond, canonicalFirst, -30.0);
        relation.setLastHostileTick(lastHostileTick);
        relation.addMajorEvent(new MajorRelationEvent(
                LEGACY_CONFLICT_MIGRATION,
                canonicalFirst,
                canonicalSecond,
                null,
                Math.max(0L, lastHostileTick)));
        return relation;
    }

    /**
     * A null or empty input gives an empty list. Null entries are dropped, and the result from
     * toList is unmodifiable.
     */
    public static List<Snapshot> sortForSave(Collection<MindRelationRecord> relations) {
        if (relations == null || relations.isEmpty()) {
            return List.of();
        }
        return relations.stream()
                .filter(Objects::nonNull)
                .map(MindRelationPersistenceRules::snapshot)
                .sorted(Comparator.comparing(Snapshot::pairKey))
                .toList();
    }
}
