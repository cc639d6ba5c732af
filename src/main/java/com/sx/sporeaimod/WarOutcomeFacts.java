package com.sx.sporeaimod;

/** Small deterministic reductions for war outcome facts. */
public final class WarOutcomeFacts {
    private WarOutcomeFacts() {
    }

    /** Side/(side+opponent) supplied count; zero when neither side has any. */
    public static double suppliedShare(int sideSuppliedCount, int opponentSuppliedCount) {
        int total = sideSuppliedCount + opponentSuppliedCount;
        if (total <= 0) {
            return 0.0D;
        }
        return (double) sideSuppliedCount / (double) total;
    }

    /**
     * Preserve the original minimum-threshold timestamp while the threshold holds. Any fall below it
     * discards the accumulated hold and forces a full continuous interval.
     */
    public static long advanceHold(
            double observedShare,
            long currentHeldSince,
            double requiredShare,
            long now
    ) {
        if (observedShare >= requiredShare) {
            return currentHeldSince > 0L ? currentHeldSince : Math.max(0L, now);
        }
        return 0L;
    }
}
