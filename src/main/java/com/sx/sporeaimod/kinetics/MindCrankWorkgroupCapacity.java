/*
 * Each crank member needs 256 SU of capacity, so three members need 768 SU. A member count below 1
 * needs infinite capacity, so supports returns false for such counts. It also returns false for
 * any available capacity that is NaN or infinite.
 */
package com.sx.sporeaimod.kinetics;

public final class MindCrankWorkgroupCapacity {
    public static final double PER_CRANK_OPERATOR_CAPACITY_SU = 256.0D;

    private MindCrankWorkgroupCapacity() {}

    public static double requiredCapacitySU(int memberCount) {
        if (memberCount < 1) {
            return Double.POSITIVE_INFINITY;
        }
        return PER_CRANK_OPERATOR_CAPACITY_SU * memberCount;
    }

    public static boolean supports(double availableCapacitySU, int memberCount) {
        return Double.isFinite(availableCapacitySU)
                && availableCapacitySU >= requiredCapacitySU(memberCount);
    }
}
