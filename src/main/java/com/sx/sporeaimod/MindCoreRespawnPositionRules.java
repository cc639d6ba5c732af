/*
 * Wraps a column's x and z with its surface height as a respawn candidate, passing the coordinates
 * through unchanged.
 */
package com.sx.sporeaimod;

public final class MindCoreRespawnPositionRules {
    private MindCoreRespawnPositionRules() {
    }

    public record Candidate(int x, int y, int z) {
    }

    public static Candidate surfaceCandidate(int x, int surfaceY, int z) {
        return new Candidate(x, surfaceY, z);
    }
}
