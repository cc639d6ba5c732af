/*
 * Builds a canonical summary of the inputs to an autonomous war-strategy decision, so that two
 * fingerprints of the same situation are equal as records. The create method reads an assembled
 * snapshot, the current player order, a personality revision and a diplomatic context. It turns
 * raw numbers such as pressure, strength, confidence and observation age into coarse enum bands.
 * The compact constructor then replaces nulls with defaults and dedupes and sorts each list, so
 * input order and repeats do not affect equality. The nested records normalize their own fields in
 * the same way.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Immutable, canonicalized inputs of an autonomous strategy decision. */
public record WarStrategyDecisionFingerprint(UUID campaignId, UUID mindId, WarPhase phase, UnitBand pressureBand, UnitBand exhaustionBand,
                                             LifecycleState lifecycleState, WarNutrientBand nutrientBand, StrengthBand committedStrengthBand,
                                             StrengthBand reserveStrengthBand, List<WarStrategyAction> legalActions, List<UUID> candidateTargetIds,
                                             List<UUID> suppliedNodeIds, List<UUID> visibleEnemyMindIds, List<ObservationSummary> observations,
                                             DiplomaticSummary diplomacy, PlayerOrderRevision playerOrderRevision,
                                             long personalityRevision) {
    /**
     * Observations younger than 20 * 20 = 400 ticks count as FRESH.
     */
    private static final long FRESH_OBSERVATION_TICKS = 20L * 20L;
    /**
     * Observations younger than 100 * 20 = 2000 ticks, but at least 400, count as RECENT; older
     * ones count as AGING.
     */
    private static final long RECENT_OBSERVATION_TICKS = 100L * 20L;

    /**
     * Only campaignId and mindId must be non-null. Every other null field gets a default, and
     * personalityRevision is stored as given. Every list is rebuilt here, so a fingerprint built
     * directly gets the same normalization as one built by create.
     */
    public WarStrategyDecisionFingerprint {
        java.util.Objects.requireNonNull(campaignId, "campaignId");
        java.util.Objects.requireNonNull(mindId, "mindId");
        phase = phase == null ? WarPhase.MOBILIZATION : phase;
        pressureBand = pressureBand == null ? UnitBand.LOW : pressureBand;
        exhaustionBand = exhaustionBand == null ? UnitBand.LOW : exhaustionBand;
        lifecycleState = lifecycleState == null ? LifecycleState.OPERATIONAL : lifecycleState;
        nutrientBand = WarNutrientBand.canonical(nutrientBand);
        committedStrengthBand = committedStrengthBand == null ? StrengthBand.EMPTY : committedStrengthBand;
        reserveStrengthBand = reserveStrengthBand == null ? StrengthBand.EMPTY : reserveStrengthBand;
        // A null action list becomes empty before canonicalization, so the rules helper never
        // receives null.
        legalActions = WarStrategyPlanRules.canonicalLegalActions(legalActions == null ? List.of() : legalActions);
        // The three id lists lose nulls and duplicates and come back sorted and unmodifiable, so
        // [b, a, a] and [a, b] give equal fingerprints.
        candidateTargetIds = sortedIds(candidateTargetIds);
        suppliedNodeIds = sortedIds(suppliedNodeIds);
        visibleEnemyMindIds = sortedIds(visibleEnemyMindIds);
        observations = sortedObservations(observations);
        diplomacy = diplomacy == null ? DiplomaticSummary.none() : diplomacy;
        playerOrderRevision = playerOrderRevision == null ? PlayerOrderRevision.none() : playerOrderRevision;
    }

    /**
     * Returns null rather than throwing when there is no assembled input or no snapshot, so
     * callers must check the result.
     */
    public static WarStrategyDecisionFingerprint create(WarStrategyFactRules.Assembled assembled,
                                                        WarPlayerOrderRules.Order currentOrder,
                                                        long personalityRevision,
                                                        WarDiplomaticContext diplomaticContext) {
        if (assembled == null || assembled.snapshot() == null) return null;
        WarSituationSnapshot snapshot = assembled.snapshot();
        List<ObservationSummary> observationSummaries = new ArrayList<>();
        for (WarObservationRecord observation : snapshot.observations()) {
            // Null observations are skipped, so one missing entry does not stop the rest from
            // being summarized.
            if (observation == null) continue;
            // Only banded confidence and age are kept, so the fingerprint changes only when a
            // value crosses a band edge. For example, confidence 0.40 and 0.60 both give MEDIUM.
            observationSummaries.add(new ObservationSummary(
                    observation.subjectMindId(),
                    observation.kind(),
                    observation.dimension(),
                    observation.packedPosition(),
                    confidenceBand(observation.confidence()),
                    ageBand(snapshot.nowTick(), observation.lastSeenTick())));
        }
        // Lifecycle depends only on whether PROTECT_RECOVERY is among the legal actions; no other
        // snapshot field is checked.
        LifecycleState lifecycle = snapshot.legalActions().contains(WarStrategyAction.PROTECT_RECOVERY)
                ? LifecycleState.RECOVERING
                : LifecycleState.OPERATIONAL;
        // Candidate targets come from the assembled facts, while every other field comes from the
        // snapshot.
        return new WarStrategyDecisionFingerprint(
                snapshot.campaignId(),
                snapshot.mindId(),
                snapshot.phase(),
                unitBand(snapshot.pressure()),
                unitBand(snapshot.exhaustion()),
                lifecycle,
                snapshot.nutrientBand(),
                strengthBand(snapshot.committedStrength()),
                strengthBand(snapshot.reserveStrength()),
                snapshot.legalActions(),
                assembled.candidateTargetIds(),
                snapshot.suppliedNodeIds(),
                snapshot.visibleEnemyMindIds(),
                observationSummaries,
                DiplomaticSummary.from(diplomaticContext),
                PlayerOrderRevision.from(currentOrder),
                personalityRevision);
    }

    public enum UnitBand { LOW, GUARDED, HIGH, EXTREME }
    public enum StrengthBand { EMPTY, LIGHT, MODERATE, STRONG, MASSIVE }
    public enum ConfidenceBand { LOW, MEDIUM, HIGH }
    public enum AgeBand { FRESH, RECENT, AGING }
    public enum LifecycleState { OPERATIONAL, RECOVERING }

    public record ObservationSummary(UUID subjectMindId, WarObservationKind kind, String dimension, long packedPosition,
                                     ConfidenceBand confidenceBand, AgeBand ageBand) {
        public ObservationSummary {
            java.util.Objects.requireNonNull(subjectMindId, "subjectMindId");
            java.util.Objects.requireNonNull(kind, "kind");
            dimension = dimension == null ? "" : dimension;
            confidenceBand = confidenceBand == null ? ConfidenceBand.LOW : confidenceBand;
            ageBand = ageBand == null ? AgeBand.AGING : ageBand;
        }
    }

    /**
     * Stores the identifying fields of the current player order. When there is no order, all ids
     * and the action are null and the tick is 0, so every orderless fingerprint carries an equal
     * revision.
     */
    public record PlayerOrderRevision(UUID campaignId, UUID mindId, UUID issuingPlayerId, WarPlayerAction action,
                                      UUID targetId, long issuedAtTick) {
        private static PlayerOrderRevision from(WarPlayerOrderRules.Order order) {
            if (order == null) return none();
            return new PlayerOrderRevision(order.campaignId(), order.mindId(), order.issuingPlayerId(),
                    order.action(), order.targetId(), order.issuedAtTick());
        }

        private static PlayerOrderRevision none() {
            return new PlayerOrderRevision(null, null, null, null, null, 0L);
        }
    }

    /**
     * Normalized relation/truce state plus the identities of up to five most recent major events.
     */
    public record DiplomaticSummary(MindRelationState relationState, long truceUntilTick,
                                    List<MajorEventIdentity> recentMajorEvents) {
        /**
         * A negative truce tick is clamped to 0. Events are deduped and re-sorted by identity, so
         * they end up ordered by reason and ids, not by time.
         */
        public DiplomaticSummary {
            truceUntilTick = Math.max(0L, truceUntilTick);
            recentMajorEvents = sortedEvents(recentMajorEvents);
        }

        private static DiplomaticSummary from(WarDiplomaticContext context) {
            if (context == null) return none();
            List<MajorRelationEvent> recent = new ArrayList<>();
            // Null events are dropped before sorting, so the comparator never receives one.
            for (MajorRelationEvent event : context.recentEvents()) {
                if (event != null) recent.add(event);
            }
            // Sorts newest first by game time, breaking ties by reason and then by ids with nulls
            // first. This makes the choice of which events survive the cut below deterministic
            // even when several events share a time.
            recent.sort(Comparator.comparingLong(MajorRelationEvent::gameTime).reversed()
                    .thenComparing(MajorRelationEvent::reason)
                    .thenComparing(MajorRelationEvent::sourceMindId, Comparator.nullsFirst(UUID::compareTo))
                    .thenComparing(MajorRelationEvent::targetMindId, Comparator.nullsFirst(UUID::compareTo))
                    .thenComparing(MajorRelationEvent::playerId, Comparator.nullsFirst(UUID::compareTo)));

            List<MajorEventIdentity> events = new ArrayList<>();
            // Keeps at most MAX_RECENT_EVENTS of the newest events; fewer if the context holds
            // fewer.
            int limit = Math.min(WarDiplomaticContext.MAX_RECENT_EVENTS, recent.size());
            for (int index = 0; index < limit; index++) {
                MajorRelationEvent event = recent.get(index);
                events.add(new MajorEventIdentity(event.reason(), event.sourceMindId(),
                        event.targetMindId(), event.playerId()));
            }
            return new DiplomaticSummary(context.relationState(), context.truceUntilTick(), events);
        }

        private static DiplomaticSummary none() {
            return new DiplomaticSummary(null, 0L, List.of());
        }
    }

    /** Identity of a single major diplomatic event; its timing is excluded. */
    public record MajorEventIdentity(String reason, UUID sourceMindId, UUID targetMindId, UUID playerId) {
        /**
         * A null reason becomes an empty string, so sorting by reason in sortedEvents always has a
         * value to compare.
         */
        public MajorEventIdentity {
            reason = reason == null ? "" : reason;
        }
    }

    /**
     * Non-finite input counts as 0 and the value is clamped to the range 0 to 1, then split into
     * quarters. For example, 0.6 gives HIGH, 1.5 is clamped to 1.0 and gives EXTREME, and NaN
     * gives LOW.
     */
    private static UnitBand unitBand(double value) {
        double safe = Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
        if (safe < 0.25) return UnitBand.LOW;
        if (safe < 0.50) return UnitBand.GUARDED;
        if (safe < 0.75) return UnitBand.HIGH;
        return UnitBand.EXTREME;
    }

    /**
     * Negative strength counts as 0, which gives EMPTY. Otherwise 24 gives LIGHT, 25 gives
     * MODERATE, 249 gives STRONG and 250 or more gives MASSIVE.
     */
    private static StrengthBand strengthBand(int value) {
        int safe = Math.max(0, value);
        if (safe == 0) return StrengthBand.EMPTY;
        if (safe < 25) return StrengthBand.LIGHT;
        if (safe < 100) return StrengthBand.MODERATE;
        if (safe < 250) return StrengthBand.STRONG;
        return StrengthBand.MASSIVE;
    }

    /**
     * Uses the same clamp as unitBand, split into thirds. For example, 0.33 gives LOW, 0.34 gives
     * MEDIUM and 0.67 gives HIGH.
     */
    private static ConfidenceBand confidenceBand(double value) {
        double safe = Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
        if (safe < 0.34) return ConfidenceBand.LOW;
        if (safe < 0.67) return ConfidenceBand.MEDIUM;
        return ConfidenceBand.HIGH;
    }

    private static AgeBand ageBand(long nowTick, long lastSeenTick) {
        // Both ticks are floored at 0, and the age is floored at 0 too, so a lastSeenTick after
        // nowTick counts as FRESH. For example, now 1000 and last seen 700 give age 300, which is
        // FRESH. Now 2500 and last seen 0 give age 2500, which is AGING.
        long age = Math.max(0L, Math.max(0L, nowTick) - Math.max(0L, lastSeenTick));
        if (age < FRESH_OBSERVATION_TICKS) return AgeBand.FRESH;
        if (age < RECENT_OBSERVATION_TICKS) return AgeBand.RECENT;
        return AgeBand.AGING;
    }

    private static List<UUID> sortedIds(List<UUID> raw) {
        if (raw == null || raw.isEmpty()) return List.of();
        // A LinkedHashSet removes duplicates before sorting; the final order comes from the sort
        // alone.
        Set<UUID> distinct = new LinkedHashSet<>();
        for (UUID id : raw) if (id != null) distinct.add(id);
        List<UUID> sorted = new ArrayList<>(distinct);
        sorted.sort(UUID::compareTo);
        return List.copyOf(sorted);
    }

    private static List<ObservationSummary> sortedObservations(List<ObservationSummary> raw) {
        if (raw == null || raw.isEmpty()) return List.of();
        Set<ObservationSummary> distinct = new LinkedHashSet<>();
        for (ObservationSummary observation : raw) if (observation != null) distinct.add(observation);
        List<ObservationSummary> sorted = new ArrayList<>(distinct);
        // Compares every field, so distinct summaries always get a fixed order. The constructor
        // guarantees the id, kind, dimension and bands are never null, so the natural-order
        // comparators do not hit null.
        sorted.sort(Comparator.comparing(ObservationSummary::subjectMindId)
                .thenComparing(ObservationSummary::kind)
                .thenComparing(ObservationSummary::dimension)
                .thenComparingLong(ObservationSummary::packedPosition)
                .thenComparing(ObservationSummary::confidenceBand)
                .thenComparing(ObservationSummary::ageBand));
        return List.copyOf(sorted);
    }

    private static List<MajorEventIdentity> sortedEvents(List<MajorEventIdentity> raw) {
        if (raw == null || raw.isEmpty()) return List.of();
        Set<MajorEventIdentity> distinct = new LinkedHashSet<>();
        for (MajorEventIdentity event : raw) if (event != null) distinct.add(event);
        List<MajorEventIdentity> sorted = new ArrayList<>(distinct);
        // The ids in MajorEventIdentity may be null, so they sort with nulls first. The reason is
        // never null because its constructor replaces null with an empty string.
        sorted.sort(Comparator.comparing(MajorEventIdentity::reason)
                .thenComparing(MajorEventIdentity::sourceMindId, Comparator.nullsFirst(UUID::compareTo))
                .thenComparing(MajorEventIdentity::targetMindId, Comparator.nullsFirst(UUID::compareTo))
                .thenComparing(MajorEventIdentity::playerId, Comparator.nullsFirst(UUID::compareTo)));
        return List.copyOf(sorted);
    }
}
