/*
 * Converts a relation event type into a pressure amount taken from the tuning. Null input and
 * non-combat events give zero.
 */
package com.sx.sporeaimod;

/**
 * Maps mind relation events to war pressure.
 */
public final class WarPressureRules {
    /**
     * Twenty ticks is one second at Minecraft's standard tick rate.
     */
    public static final long UNIT_ATTACK_PRESSURE_WINDOW_TICKS = 20L;

    private WarPressureRules() {
    }

    /**
     * The switch has no default, so a new event type will not compile until it is given a pressure
     * here.
     */
    public static double pressureFor(MindRelationEvent.Type type, WarTuning tuning) {
        if (type == null || tuning == null) return 0.0;
        return switch (type) {
            case UNIT_ATTACK -> tuning.unitAttackPressure();
            case UNIT_KILL -> tuning.unitKillPressure();
            case MIND_GIRL_ATTACK -> tuning.mindGirlAttackPressure();
            case CORE_ATTACK -> tuning.coreAttackPressure();
            case CORE_DESTROYED -> tuning.coreDestroyedPressure();
            // These events add no pressure.
            case INTRUSION, PLAYER_SIDED, DECLARE_WAR, BREAK_TRUCE,
                    MUTUAL_CEASEFIRE -> 0.0;
        };
    }
}
