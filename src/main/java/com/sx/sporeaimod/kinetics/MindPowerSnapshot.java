/*
 * Holds a finite, non-negative stress capacity in SU. The constructor throws on bad values, while
 * ofStressCapacity maps non-finite, negative or zero input to STOPPED instead.
 */
package com.sx.sporeaimod.kinetics;

public record MindPowerSnapshot(double stressCapacitySU) {
    public static final MindPowerSnapshot STOPPED = new MindPowerSnapshot(0.0);

    public MindPowerSnapshot {
        if (!Double.isFinite(stressCapacitySU) || stressCapacitySU < 0.0) {
            throw new IllegalArgumentException("Native Mind power capacity must be finite and non-negative");
        }
    }

    public static MindPowerSnapshot ofStressCapacity(double stressCapacitySU) {
        if (!Double.isFinite(stressCapacitySU) || stressCapacitySU <= 0.0) {
            return STOPPED;
        }
        return new MindPowerSnapshot(stressCapacitySU);
    }
}
