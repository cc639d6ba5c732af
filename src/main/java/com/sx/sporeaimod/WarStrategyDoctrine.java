/*
 * Holds six doctrine traits in a record whose compact constructor passes each value through
 * clampUnit, so every instance, including the shared NEUTRAL constant, keeps its traits within [0,
 * 1].
 */
package com.sx.sporeaimod;

/** Mind temper with every trait clamped to [0, 1]; non-finite values become 0. */
public record WarStrategyDoctrine(double aggression,
                                  double caution,
                                  double deception,
                                  double territoriality,
                                  double casualtyTolerance,
                                  double calamityWillingness) {
    public static final WarStrategyDoctrine NEUTRAL = new WarStrategyDoctrine(0.5, 0.5, 0.5, 0.5, 0.5, 0.5);

    public WarStrategyDoctrine {
        aggression = clampUnit(aggression);
        caution = clampUnit(caution);
        deception = clampUnit(deception);
        territoriality = clampUnit(territoriality);
        casualtyTolerance = clampUnit(casualtyTolerance);
        calamityWillingness = clampUnit(calamityWillingness);
    }

    private static double clampUnit(double value) {
        // NaN and infinities are caught first because Math.max and Math.min would pass NaN
        // through; finite values are clamped, e.g. 1.7 becomes 1.0 and -0.2 becomes 0.0.
        if (!Double.isFinite(value)) return 0.0;
        return Math.max(0.0, Math.min(1.0, value));
    }
}
