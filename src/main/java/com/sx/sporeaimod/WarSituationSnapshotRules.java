/*
 * Static helpers that read a WarSituationSnapshot: they filter its observations by freshness, tell
 * whether a given mind appears in a fresh observation, average fresh confidences into a 0..1
 * intelligence level, and map a personality profile to a strategy doctrine. canSeeMind and
 * intelligenceLevel both build on freshObservations, so the expiry rule in WarObservationRules
 * decides what all three count.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class WarSituationSnapshotRules {

    private WarSituationSnapshotRules() {
    }

    /**
     * A null snapshot gives an empty list; expiry is judged against the nowTick passed here, not
     * the snapshot's own nowTick.
     */
    public static List<WarObservationRecord> freshObservations(WarSituationSnapshot snapshot,
                                                               long nowTick,
                                                               long freshnessTicks) {
        if (snapshot == null) {
            return List.of();
        }
        List<WarObservationRecord> fresh = new ArrayList<>();
        for (WarObservationRecord observation : snapshot.observations()) {
            if (!WarObservationRules.isExpired(observation, nowTick, freshnessTicks)) {
                fresh.add(observation);
            }
        }
        return List.copyOf(fresh);
    }

    /**
     * Returns false for null inputs or when no fresh observation has this subject, so a stale
     * sighting does not count.
     */
    public static boolean canSeeMind(WarSituationSnapshot snapshot,
                                     UUID subjectMindId,
                                     long nowTick,
                                     long freshnessTicks) {
        if (snapshot == null || subjectMindId == null) {
            return false;
        }
        for (WarObservationRecord observation : freshObservations(snapshot, nowTick, freshnessTicks)) {
            if (subjectMindId.equals(observation.subjectMindId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * E.g. fresh confidences 0.8 and 0.4 give a mean of 0.6; a null snapshot, no fresh
     * observations, or a non-finite mean such as one from a NaN confidence gives 0.0.
     */
    public static double intelligenceLevel(WarSituationSnapshot snapshot,
                                           long nowTick,
                                           long freshnessTicks) {
        List<WarObservationRecord> fresh = freshObservations(snapshot, nowTick, freshnessTicks);
        if (fresh.isEmpty()) {
            return 0.0;
        }
        double total = 0.0;
        for (WarObservationRecord observation : fresh) {
            total += observation.confidence();
        }
        double mean = total / fresh.size();
        if (!Double.isFinite(mean)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, mean));
    }

    /**
     * Each axis (0..100 scaled to 0..1) moves a 0.5 baseline by fixed weights, then the result is
     * clamped; e.g. dominant 100 with gentle and aloof 0 gives aggression 0.9 and caution 0.5 -
     * 0.35 = 0.15.
     */
    public static WarStrategyDoctrine doctrineFor(MindPersonalityProfile profile) {
        if (profile == null) {
            return WarStrategyDoctrine.NEUTRAL;
        }
        double dominant = unit(profile.dominant());
        double gentle = unit(profile.gentle());
        double tsundere = unit(profile.tsundere());
        double aloof = unit(profile.aloof());
        double sharpTongue = unit(profile.sharpTongue());
        double yandere = unit(profile.yandere());
        double fungalTone = unit(profile.fungalTone());
        double aggression = 0.5 + 0.40 * dominant - 0.30 * gentle;
        double caution = 0.5 + 0.40 * gentle + 0.25 * aloof - 0.35 * dominant;
        double deception = 0.5 + 0.40 * sharpTongue - 0.20 * gentle;
        double territoriality = 0.5 + 0.35 * tsundere + 0.30 * yandere - 0.20 * aloof;
        double casualtyTolerance = 0.5 + 0.35 * dominant - 0.35 * gentle;
        double calamityWillingness = 0.5 + 0.30 * yandere + 0.20 * fungalTone - 0.40 * gentle;
        return new WarStrategyDoctrine(clampUnit(aggression), clampUnit(caution), clampUnit(deception),
                clampUnit(territoriality), clampUnit(casualtyTolerance), clampUnit(calamityWillingness));
    }

    /**
     * Divides by 100 and clamps, so 150 becomes 1.0 and -20 becomes 0.0.
     */
    private static double unit(int axisValue) {
        return Math.max(0.0, Math.min(1.0, axisValue / 100.0));
    }

    private static double clampUnit(double value) {
        if (!Double.isFinite(value)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, value));
    }
}
