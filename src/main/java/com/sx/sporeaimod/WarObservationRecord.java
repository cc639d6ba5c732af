/*
 * Holds one observer Mind's view of a different subject Mind. The compact constructor rejects
 * missing ids or kind and any self-observation, and canonicalises the dimension through
 * WarTheaterPersistenceRules. It also normalises confidence and the two ticks so that stored
 * values always satisfy 0 ≤ confidence ≤ 1 and 0 ≤ firstSeenTick ≤ lastSeenTick.
 */
package com.sx.sporeaimod;

import java.util.Objects;
import java.util.UUID;

/** One observer Mind's immutable enemy observation. */
public record WarObservationRecord(
        UUID observationId,
        UUID observerMindId,
        UUID subjectMindId,
        WarObservationKind kind,
        String dimension,
        long packedPosition,
        double confidence,
        long lastSeenTick,
        long firstSeenTick
) {
    public WarObservationRecord {
        Objects.requireNonNull(observationId, "observationId");
        Objects.requireNonNull(observerMindId, "observerMindId");
        Objects.requireNonNull(subjectMindId, "subjectMindId");
        Objects.requireNonNull(kind, "kind");
        if (observerMindId.equals(subjectMindId)) {
            throw new IllegalArgumentException("a Mind cannot hold an enemy observation about itself");
        }
        // An empty result from canonicalDimension makes construction throw.
        dimension = WarTheaterPersistenceRules.canonicalDimension(dimension)
                .orElseThrow(() -> new IllegalArgumentException("invalid dimension"));
        // NaN or infinite confidence becomes 0; finite values are clamped, so 1.7 becomes 1.0.
        confidence = Double.isFinite(confidence) ? clamp(confidence, 0.0D, 1.0D) : 0.0D;
        // firstSeenTick is fixed first so lastSeenTick is raised against the clamped value: first
        // -5, last 3 gives 0, 3; first 10, last 4 gives 10, 10.
        firstSeenTick = Math.max(0L, firstSeenTick);
        lastSeenTick = Math.max(firstSeenTick, lastSeenTick);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
