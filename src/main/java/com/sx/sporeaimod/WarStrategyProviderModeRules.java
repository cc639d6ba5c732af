/*
 * Static gates for turning the strategy provider on and for spacing billed calls.
 */
package com.sx.sporeaimod;

public final class WarStrategyProviderModeRules {
    private WarStrategyProviderModeRules() {}

    public static boolean providerEnabled(boolean configured) { return configured; }

    /**
     * Player orders always pass and a null last tick passes; the interval is floored at 1, so with
     * interval 0 a second bill in the same tick is refused.
     */
    public static boolean mayBill(Long lastBillTick, long nowTick, long minimumIntervalTicks,
                                  WarStrategyTrigger trigger) {
        if (trigger == WarStrategyTrigger.PLAYER_ORDER) return true;
        return lastBillTick == null
                || nowTick - lastBillTick >= Math.max(1L, minimumIntervalTicks);
    }
}
