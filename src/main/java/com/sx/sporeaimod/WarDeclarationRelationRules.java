/*
 * Converts a war declaration's intensity and multiplier into relation changes. Each input is
 * clamped (intensity to 0..3, multiplier to 0..10, non-finite to 0), and their product scales a
 * base of -15 attitude and +30 tension. Intensity 2 with multiplier 1.5 gives -45 attitude and +90
 * tension, and intensity 5 counts as 3.
 */
package com.sx.sporeaimod;

public final class WarDeclarationRelationRules {
    private static final double BASE_ATTITUDE_DELTA = -15.0D;
    private static final double BASE_TENSION_DELTA = 30.0D;
    private static final double MAX_INTENSITY = 3.0D;
    private static final double MAX_MULTIPLIER = 10.0D;

    private WarDeclarationRelationRules() {}

    public record Effects(double attitudeDelta, double tensionDelta) {}

    public static Effects effects(double intensity, double declarationMultiplier) {
        double safeIntensity = normalize(intensity, 0.0D, MAX_INTENSITY);
        double safeMultiplier = normalize(declarationMultiplier, 0.0D, MAX_MULTIPLIER);
        double scale = safeIntensity * safeMultiplier;
        return new Effects(BASE_ATTITUDE_DELTA * scale, BASE_TENSION_DELTA * scale);
    }

    private static double normalize(double value, double min, double max) {
        if (!Double.isFinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }
}
