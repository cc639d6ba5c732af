/*
 * Picks the approach candidate to use: the reachable one with the smallest distance. Ties are
 * broken by x, then y, then z, so equal distances always give the same answer. A null list gives
 * null, and null entries and unreachable candidates are skipped, so a list with none reachable
 * also gives null.
 */
package com.sx.sporeaimod.kinetics;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class MindCrankSeatApproachRules {
    /**
     * Example: reachable candidates (5,0,0) and (3,0,0), both at distance 2.0, resolve to (3,0,0).
     */
    private static final Comparator<Candidate> ORDER = Comparator
            .comparingDouble(Candidate::distance)
            .thenComparingInt(Candidate::x)
            .thenComparingInt(Candidate::y)
            .thenComparingInt(Candidate::z);

    private MindCrankSeatApproachRules() {}

    public static Candidate choose(List<Candidate> candidates) {
        if (candidates == null) return null;
        return candidates.stream()
                .filter(Objects::nonNull)
                .filter(Candidate::reachable)
                .min(ORDER)
                .orElse(null);
    }

    public record Candidate(
            int x,
            int y,
            int z,
            double distance,
            boolean reachable
    ) {}
}
