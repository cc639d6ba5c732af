/*
 * Pure arithmetic for charging a mind for network load, meant to be chained each tick.
 * allocatedLoadSU gives the source's share of network stress. accrueOneTick adds a twentieth of
 * that share to a pending total of SU-seconds. nutrientsDue rounds the pending work up to whole
 * nutrients. remainingAfterPayment subtracts the work covered by what was paid. The caller owns
 * the pending value between calls.
 */
package com.sx.sporeaimod.kinetics;

/** Converts network load into SU-seconds and nutrient charges. */
public final class MindLoadBilling {
    /**
     * One nutrient covers 256 SU sustained for 20 seconds, that is 5120 SU-seconds.
     */
    public static final double SU_SECONDS_PER_NUTRIENT = 256.0 * 20.0;
    private static final double TICKS_PER_SECOND = 20.0;

    private MindLoadBilling() {
    }

    /**
     * Share of the network stress attributed to this source, capped at its capacity.
     *
     * <p>Malformed or non-positive input yields 0.</p>
     */
    public static double allocatedLoadSU(double networkStressSU,
                                         double networkCapacitySU,
                                         double sourceCapacitySU,
                                         boolean running) {
        if (!running
                || !finitePositive(networkStressSU)
                || !finitePositive(networkCapacitySU)
                || !finitePositive(sourceCapacitySU)) {
            return 0.0;
        }
        // Example: stress 3000, network capacity 2000, source 500 gives bounded stress 2000 and
        // share 0.25, so 500 SU is allocated.
        double boundedStress = Math.min(networkStressSU, networkCapacitySU);
        double sourceShare = Math.min(1.0, sourceCapacitySU / networkCapacitySU);
        double allocated = boundedStress * sourceShare;
        if (!Double.isFinite(allocated) || allocated <= 0.0) {
            return 0.0;
        }
        return Math.min(sourceCapacitySU, allocated);
    }

    /** Adds one tick of allocation. Non-finite/non-positive input leaves pending work unchanged. */
    public static double accrueOneTick(double pendingSuSeconds, double allocatedLoadSU) {
        double pending = Double.isFinite(pendingSuSeconds) ? pendingSuSeconds : 0.0;
        if (!finitePositive(allocatedLoadSU)) {
            return pending;
        }
        // Example: 512 SU allocated adds 25.6 SU-seconds per tick.
        double accrued = pending + allocatedLoadSU / TICKS_PER_SECOND;
        // Overflow saturates at Double.MAX_VALUE instead of becoming infinity.
        return Double.isFinite(accrued) ? accrued : Double.MAX_VALUE;
    }

    public static int nutrientsDue(double pendingSuSeconds, double suSecondsPerNutrient) {
        if (!finitePositive(suSecondsPerNutrient) || !finitePositive(pendingSuSeconds)) {
            return 0;
        }
        // Rounds up, so any fraction of a nutrient is charged in full. Example: 5121 / 5120 gives
        // 2.
        double raw = Math.ceil(pendingSuSeconds / suSecondsPerNutrient);
        if (!Double.isFinite(raw) || raw >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return raw <= 0.0 ? 0 : (int) raw;
    }

    /** Subtracts the work covered by paid nutrients from the pending SU-seconds. */
    public static double remainingAfterPayment(double pendingSuSeconds,
                                               int paidNutrients,
                                               double suSecondsPerNutrient) {
        double pending = Double.isFinite(pendingSuSeconds) ? pendingSuSeconds : 0.0;
        if (paidNutrients <= 0 || !finitePositive(suSecondsPerNutrient)) {
            return pending;
        }
        double paidWork = (double) paidNutrients * suSecondsPerNutrient;
        if (!Double.isFinite(paidWork)) {
            // Overflowing paid work saturates to the most negative finite value.
            return -Double.MAX_VALUE;
        }
        // The result can go negative, which leaves a credit against the next ticks' accrual after
        // a rounded-up payment.
        return pending - paidWork;
    }

    private static boolean finitePositive(double value) {
        return Double.isFinite(value) && value > 0.0;
    }
}
