package com.sx.sporeaimod;

/**
 * Coarse nutrient state, ordered from best supplied to worst supplied.
 */
public enum WarNutrientBand {
    PROSPEROUS,
    ADEQUATE,
    SCARCE,
    CRITICAL;

    public boolean isAtMost(WarNutrientBand limit) {
        return limit != null && ordinal() >= limit.ordinal();
    }

    public boolean isShortage() {
        return this == SCARCE || this == CRITICAL;
    }

    public static WarNutrientBand canonical(WarNutrientBand band) {
        return band == null ? ADEQUATE : band;
    }
}
