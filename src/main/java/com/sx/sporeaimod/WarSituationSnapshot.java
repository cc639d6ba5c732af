/*
 * Holds one mind's view of a war campaign as an immutable record whose compact constructor
 * normalizes its inputs: the two ids are required, numbers are clamped, id lists are deduplicated
 * and several null parts get defaults. The create factory first keeps only the observations a
 * caller's predicate admits, then goes through the same constructor, so both ways of building a
 * snapshot give the same normalized form.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

public record WarSituationSnapshot(UUID campaignId,
                                   UUID mindId,
                                   WarPhase phase,
                                   double pressure,
                                   double exhaustion,
                                   List<UUID> suppliedNodeIds,
                                   int committedStrength,
                                   int reserveStrength,
                                   WarNutrientBand nutrientBand,
                                   List<UUID> visibleEnemyMindIds,
                                   List<WarObservationRecord> observations,
                                   List<WarStrategyAction> legalActions,
                                   WarStrategyAction cachedPlanAction,
                                   MindPersonalityProfile personality,
                                   long nowTick) {

    /**
     * Only campaignId and mindId are rejected when null; every other parameter is reassigned to a
     * normalized value before the fields are set.
     */
    public WarSituationSnapshot {
        campaignId = Objects.requireNonNull(campaignId, "campaignId");
        mindId = Objects.requireNonNull(mindId, "mindId");
        // A missing phase becomes MOBILIZATION, which isEngaged reports as not engaged.
        phase = phase == null ? WarPhase.MOBILIZATION : phase;
        // clampUnit turns NaN or infinity into 0.0 and pins other values into 0..1, e.g. 1.7
        // becomes 1.0 and -0.2 becomes 0.0.
        pressure = clampUnit(pressure);
        exhaustion = clampUnit(exhaustion);
        suppliedNodeIds = distinct(suppliedNodeIds);
        // Negative strengths are floored, so -5 becomes 0.
        committedStrength = Math.max(0, committedStrength);
        reserveStrength = Math.max(0, reserveStrength);
        nutrientBand = WarNutrientBand.canonical(nutrientBand);
        visibleEnemyMindIds = distinct(visibleEnemyMindIds);
        observations = observations == null ? List.of() : List.copyOf(observations);
        // A null list is passed on as an empty list, so canonicalLegalActions always receives a
        // list.
        legalActions = WarStrategyPlanRules.canonicalLegalActions(legalActions == null ? List.of() : legalActions);
        // The fallback is built from an empty action list, not from legalActions.
        cachedPlanAction = cachedPlanAction == null
                ? WarStrategyPlanRules.conservativeFallback(List.of())
                : cachedPlanAction;
        personality = personality == null ? MindPersonalityProfile.canonicalDefault() : personality;
        nowTick = Math.max(0L, nowTick);
    }

    /**
     * With a null filter or a null observation list the snapshot gets no observations at all, not
     * the full list; null entries are dropped before the predicate sees them.
     */
    public static WarSituationSnapshot create(UUID campaignId,
                                              UUID mindId,
                                              WarPhase phase,
                                              double pressure,
                                              double exhaustion,
                                              List<UUID> suppliedNodeIds,
                                              int committedStrength,
                                              int reserveStrength,
                                              WarNutrientBand nutrientBand,
                                              List<UUID> visibleEnemyMindIds,
                                              List<WarObservationRecord> observations,
                                              List<WarStrategyAction> legalActions,
                                              WarStrategyAction cachedPlanAction,
                                              MindPersonalityProfile personality,
                                              long nowTick,
                                              Predicate<WarObservationRecord> observationFilter) {
        List<WarObservationRecord> admitted = new ArrayList<>();
        if (observations != null && observationFilter != null) {
            for (WarObservationRecord candidate : observations) {
                if (candidate != null && observationFilter.test(candidate)) {
                    admitted.add(candidate);
                }
            }
        }
        return new WarSituationSnapshot(campaignId, mindId, phase, pressure, exhaustion, suppliedNodeIds,
                committedStrength, reserveStrength, nutrientBand, visibleEnemyMindIds, admitted,
                legalActions, cachedPlanAction, personality, nowTick);
    }

    /**
     * Engaged means any phase other than MOBILIZATION; the constructor already replaces a null
     * phase, so the null test only guards.
     */
    public boolean isEngaged() {
        return phase != null && phase != WarPhase.MOBILIZATION;
    }

    /**
     * Keeps the first occurrence of each id in input order and drops nulls, e.g. [a, null, b, a]
     * gives [a, b]; the contains check makes this quadratic in list length.
     */
    private static List<UUID> distinct(List<UUID> raw) {
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        List<UUID> ordered = new ArrayList<>(raw.size());
        for (UUID candidate : raw) {
            if (candidate != null && !ordered.contains(candidate)) {
                ordered.add(candidate);
            }
        }
        return List.copyOf(ordered);
    }

    private static double clampUnit(double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, value));
    }
}
