/*
 * Builds two fixed, unmodifiable lists of landing offsets around a target: one flat layer, or
 * seven layers when precise, each running outward in square rings.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;

public final class WarCoreRaidLandingOffsets {
    private WarCoreRaidLandingOffsets() {}

    public record Offset(int x, int y, int z) {}

    private static final List<Offset> FLAT = build(false);
    private static final List<Offset> VOLUME = build(true);

    public static List<Offset> forTarget(boolean precise) {
        return precise ? VOLUME : FLAT;
    }

    private static List<Offset> build(boolean precise) {
        ArrayList<Offset> points = new ArrayList<>();
        // Heights alternate outward from 0 so nearer layers come first.
        for (int y : precise ? new int[]{0, 1, -1, 2, -2, 3, -3} : new int[]{0}) {
            for (int ring = 0; ring <= 3; ring++) {
                for (int x = -ring; x <= ring; x++) {
                    for (int z = -ring; z <= ring; z++) {
                        // Only the ring's border is kept: rings 0 to 3 add 1, 8, 16 and 24 points,
                        // so 49 per layer and 343 in VOLUME.
                        if (Math.max(Math.abs(x), Math.abs(z)) == ring) {
                            points.add(new Offset(x, y, z));
                        }
                    }
                }
            }
        }
        return List.copyOf(points);
    }
}
