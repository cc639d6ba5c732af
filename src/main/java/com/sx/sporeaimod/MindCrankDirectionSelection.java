/*
 * Tracks the Crank direction the screen shows: toggle marks a local edit pending, and reconcile
 * keeps that edit until the target changes or work starts.
 */
package com.sx.sporeaimod;

import java.util.Objects;

/** Keeps in-flight direction edits from being replaced by delayed server snapshots. */
final class MindCrankDirectionSelection {
    private Long primaryPos;
    private boolean backwards;
    private boolean pending;

    void reconcile(Long nextPrimaryPos, boolean serverBackwards, boolean working) {
        boolean targetChanged = !Objects.equals(primaryPos, nextPrimaryPos);
        primaryPos = nextPrimaryPos;
        // A pending reverse with the same target and no work is kept; a new primary position
        // restores the server value.
        if (targetChanged || working || !pending) {
            backwards = serverBackwards;
            pending = false;
        }
    }

    void toggle() {
        backwards = !backwards;
        pending = true;
    }

    boolean backwards() { return backwards; }
}
