/*
 * Holds a drive's signed speed and its capacity per rpm, with STOPPED meaning both are zero. The
 * two factories turn a total stress capacity into base capacity by dividing by the speed's
 * magnitude. Any bad input or overflow gives STOPPED instead of an exception, while the
 * constructor throws for direct misuse.
 */
package com.sx.sporeaimod.kinetics;

/** Immutable rotation output of a Mind Drive. */
public record MindGeneratorOutput(float rpm, float baseCapacity) {
    public static final MindGeneratorOutput STOPPED = new MindGeneratorOutput(0.0f, 0.0f);

    /**
     * Speed magnitude is at most 256, capacity is non-negative, the two are zero together or
     * non-zero together, and their product must stay finite.
     */
    public MindGeneratorOutput {
        if (!Float.isFinite(rpm)
                || Math.abs(rpm) > 256.0f
                || !Float.isFinite(baseCapacity)
                || baseCapacity < 0.0f
                || (rpm == 0.0f) != (baseCapacity == 0.0f)
                || !Float.isFinite(Math.abs(rpm) * baseCapacity)) {
            throw new IllegalArgumentException("Require finite, bounded generator output or STOPPED");
        }
    }

    public static MindGeneratorOutput fromNativePower(MindPowerSnapshot power, float fixedRpm) {
        if (power == null
                || power.stressCapacitySU() <= 0.0
                || !Float.isFinite(fixedRpm)
                || fixedRpm == 0.0f
                || Math.abs(fixedRpm) > 256.0f) {
            return STOPPED;
        }
        // Example: 4096 SU at -32 rpm gives base 128, and the sign stays on the rpm only.
        float base = (float) (power.stressCapacitySU() / Math.abs(fixedRpm));
        // Rejects a float overflow or underflow from the double division, so the total recomputed
        // by callers stays finite.
        if (!Float.isFinite(base) || base <= 0.0f || !Float.isFinite(base * Math.abs(fixedRpm))) {
            return STOPPED;
        }
        return new MindGeneratorOutput(fixedRpm, base);
    }

    public static MindGeneratorOutput fromAuthorizedPower(boolean authorized,
                                                          MindNutrientPower power,
                                                          MindNutrientPower.Settings settings,
                                                          float fixedRpm) {
        if (!authorized
                || power == null
                || settings == null
                || !Float.isFinite(fixedRpm)
                || fixedRpm == 0.0f
                || Math.abs(fixedRpm) > 256.0f) {
            return STOPPED;
        }
        // capacitySU never falls below the settings minimum of at least 256, so here an empty
        // nutrient balance still yields running output; only the authorized flag and the input
        // checks stop it.
        float base = (float) (power.capacitySU(settings) / Math.abs(fixedRpm));
        if (!Float.isFinite(base) || base <= 0.0f || !Float.isFinite(base * Math.abs(fixedRpm))) {
            return STOPPED;
        }
        return new MindGeneratorOutput(fixedRpm, base);
    }
}
