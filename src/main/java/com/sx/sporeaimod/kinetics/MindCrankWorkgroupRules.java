/*
 * Picks a bounded, ordered group of candidate positions around a primary position. The first valid
 * candidate at the primary coordinates always leads the result. It is followed by other valid
 * candidates that share its anchor, in ascending x, then y, then z order, skipping repeated
 * positions until the maximum count is reached. The result is an immutable list, and it is empty
 * when the maximum is below one, the input list is null, or no valid candidate sits at the primary
 * coordinates.
 */
package com.sx.sporeaimod.kinetics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MindCrankWorkgroupRules {
    public record Candidate(int x, int y, int z, int anchorX, int anchorY, int anchorZ, boolean valid) {
        private boolean sameAnchor(Candidate other) {
            return anchorX == other.anchorX && anchorY == other.anchorY && anchorZ == other.anchorZ;
        }

        private boolean samePosition(Candidate other) {
            return x == other.x && y == other.y && z == other.z;
        }

        private Position position() {
            return new Position(x, y, z);
        }
    }

    private record Position(int x, int y, int z) {
    }

    /**
     * Ties on x fall through to y and then z, so the order is total over positions; equal
     * positions keep their input order because stream sorting is stable.
     */
    private static final Comparator<Candidate> COORDINATE_ORDER = Comparator
            .comparingInt(Candidate::x)
            .thenComparingInt(Candidate::y)
            .thenComparingInt(Candidate::z);

    private MindCrankWorkgroupRules() {
    }

    public static List<Candidate> build(
            int primaryX,
            int primaryY,
            int primaryZ,
            int maximum,
            List<Candidate> candidates) {
        if (maximum < 1 || candidates == null) {
            return List.of();
        }

        // If several valid entries sit at the primary coordinates, the first in input order
        // becomes the primary and its anchor decides the group.
        Candidate primary = candidates.stream()
                .filter(candidate -> candidate != null
                        && candidate.valid()
                        && candidate.x() == primaryX
                        && candidate.y() == primaryY
                        && candidate.z() == primaryZ)
                .findFirst()
                .orElse(null);
        if (primary == null) {
            return List.of();
        }

        // Entries at the primary position are left out here so the primary is never counted twice.
        List<Candidate> remainder = candidates.stream()
                .filter(candidate -> candidate != null
                        && candidate.valid()
                        && candidate.sameAnchor(primary)
                        && !candidate.samePosition(primary))
                .sorted(COORDINATE_ORDER)
                .toList();

        // The capacity is only a sizing hint; the loop below enforces the real limit.
        List<Candidate> selected = new ArrayList<>(Math.min(maximum, candidates.size()));
        Set<Position> seen = new HashSet<>();
        selected.add(primary);
        seen.add(primary.position());

        for (Candidate candidate : remainder) {
            // The primary already counts toward the limit, so a maximum of 1 returns just the
            // primary.
            if (selected.size() >= maximum) {
                break;
            }
            // A repeated position is dropped, and the earlier one in coordinate order wins.
            // Example: maximum 3, primary (0,0,0), same-anchor entries (1,0,0), (0,1,0), (1,0,0)
            // sort to (0,1,0), (1,0,0), (1,0,0), giving primary, (0,1,0), (1,0,0).
            if (seen.add(candidate.position())) {
                selected.add(candidate);
            }
        }

        return List.copyOf(selected);
    }
}
