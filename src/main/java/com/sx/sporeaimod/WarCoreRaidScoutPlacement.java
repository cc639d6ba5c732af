/*
 * Precomputes two immutable lists of block offsets to try when placing a scout. The broad list
 * checks rings at 8 and 16 blocks across nine heights, then a 5x5 column across eleven heights.
 * The precise list puts a same-level 7x7 square first, sorted nearest first, then appends the
 * broad list without repeats.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/** Candidate offsets for placing a scout around a position. */
public final class WarCoreRaidScoutPlacement {
    private WarCoreRaidScoutPlacement() {
    }

    public record Offset(int x, int y, int z) {
    }

    /**
     * Must stay above PRECISE: static fields initialize in textual order, and buildPrecise reads
     * OFFSETS.
     */
    private static final List<Offset> OFFSETS = build();

    public static List<Offset> offsets() {
        return OFFSETS;
    }

    /** Same-level offsets, nearest first, come before the broad search offsets. */
    private static final List<Offset> PRECISE = buildPrecise();

    public static List<Offset> preciseOffsets() {
        return PRECISE;
    }

    private static List<Offset> buildPrecise() {
        ArrayList<Offset> result = new ArrayList<>();
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) result.add(new Offset(x, 0, z));
        }
        // Sorts by squared horizontal distance, so (0,0,0) comes first. List.sort is stable, so
        // ties keep their generation order.
        result.sort(Comparator.comparingInt(offset ->
                offset.x() * offset.x() + offset.z() * offset.z()));
        // The set drops any broad offset the square already holds, such as the same-level 5x5
        // entries, keeping its first position.
        LinkedHashSet<Offset> unique = new LinkedHashSet<>(result);
        unique.addAll(OFFSETS);
        return List.copyOf(unique);
    }

    private static List<Offset> build() {
        ArrayList<Offset> result = new ArrayList<>();
        // The rings give 9 heights times 8 points, 72 offsets, and the column loop below adds 11
        // times 25, 275 more.
        for (int y : new int[]{0, 1, -1, 4, -4, 8, -8, 16, -16}) {
            for (int[] offset : new int[][]{{8, 0}, {0, 8}, {-8, 0}, {0, -8},
                    {16, 0}, {0, 16}, {-16, 0}, {0, -16}}) {
                result.add(new Offset(offset[0], y, offset[1]));
            }
        }
        for (int y : new int[]{0, 1, -1, 2, -2, 4, -4, 8, -8, 16, -16}) {
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) result.add(new Offset(x, y, z));
            }
        }
        return List.copyOf(result);
    }
}
