/*
 * Picks how a gun-wielding mind moves relative to its target, and where a main-hand item that gets
 * displaced should go.
 */
package com.sx.sporeaimod.tacz;

public final class MindGunEngagementRules {
    /** Beyond this distance (or out of sight) the controller closes in; inside it, it holds or backs off. */
    public static final double MAX_HOLD_DISTANCE = 16.0D;

    private MindGunEngagementRules() {}

    public enum Movement {
        APPROACH,
        RETREAT,
        HOLD
    }

    /**
     * Visibility is checked before distance. An unseen target at 3 blocks gives APPROACH. A
     * visible one at 10 gives HOLD, under 6 gives RETREAT, and over 16 gives APPROACH.
     */
    public static Movement movement(final double distance, final boolean visible) {
        if (!visible) {
            return Movement.APPROACH;
        }
        if (distance < 6.0D) {
            return Movement.RETREAT;
        }
        if (distance > MAX_HOLD_DISTANCE) {
            return Movement.APPROACH;
        }
        return Movement.HOLD;
    }

    /**
     * Returns -1 when the main hand is empty and gunSlot when there is exactly one gun. Otherwise
     * it returns the free slot, or -2 when emptySlot is negative.
     */
    public static int displacedMainSlot(
            final int gunSlot,
            final int gunCount,
            final boolean mainEmpty,
            final int emptySlot
    ) {
        if (mainEmpty) {
            return -1;
        }
        if (gunCount == 1) {
            return gunSlot;
        }
        return emptySlot >= 0 ? emptySlot : -2;
    }
}
