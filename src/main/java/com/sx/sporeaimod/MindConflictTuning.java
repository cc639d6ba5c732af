/*
 * Turns the mod's conflict settings into one record whose compact constructor pulls every numeric
 * value into a usable range. After that, callers never see a negative radius or timer, or a war
 * threshold at or below the hostile one. fromConfig reads the live config values on each call. The
 * two tick helpers convert the minute-based timers into server ticks.
 */
package com.sx.sporeaimod;

/**
 * Immutable interpretation of config values used by conflict timers and services.
 */
public record MindConflictTuning(
        boolean enabled,
        boolean jealousyEnabled,
        boolean territoryEnabled,
        boolean dialogueEnabled,
        boolean hostileBorderDefense,
        double intensity,
        int coreRadius,
        int warningRadius,
        double tensionDecayPerMinute,
        double conflictTimeoutMinutes,
        int hostileThreshold,
        int warThreshold,
        double truceMinimumMinutes
) {
    public MindConflictTuning {
        intensity = clamp(intensity, 0.0D, 3.0D);
        coreRadius = Math.max(0, coreRadius);
        // Runs after coreRadius is clamped, so the warning zone is never smaller than the core
        // zone. For example, core 16 with warning 8 becomes warning 16.
        warningRadius = Math.max(coreRadius, warningRadius);
        tensionDecayPerMinute = Math.max(0.0D, tensionDecayPerMinute);
        conflictTimeoutMinutes = Math.max(0.0D, conflictTimeoutMinutes);
        // Hostile is capped at 98 so that war, forced to at least hostile + 1 and at most 100,
        // always has room above it. For example, hostile 99 with war 50 becomes hostile 98 and war
        // 99.
        hostileThreshold = Math.max(1, Math.min(98, hostileThreshold));
        warThreshold = Math.max(hostileThreshold + 1, Math.min(100, warThreshold));
        truceMinimumMinutes = Math.max(0.0D, truceMinimumMinutes);
    }

    /**
     * Builds a new instance from the current config on every call, and the constructor's clamping
     * applies to the values read.
     */
    public static MindConflictTuning fromConfig() {
        return new MindConflictTuning(
                HiveConfig.ENABLE_MIND_CONFLICT_SYSTEM.get(),
                HiveConfig.ENABLE_MIND_JEALOUSY.get(),
                HiveConfig.ENABLE_MIND_TERRITORIAL_CONFLICT.get(),
                HiveConfig.ENABLE_MIND_CONFLICT_DIALOGUE.get(),
                HiveConfig.ENABLE_HOSTILE_BORDER_DEFENSE.get(),
                HiveConfig.CONFLICT_INTENSITY_MULTIPLIER.get(),
                HiveConfig.CONFLICT_CORE_RADIUS.get(),
                HiveConfig.CONFLICT_WARNING_RADIUS.get(),
                HiveConfig.CONFLICT_TENSION_DECAY_PER_MINUTE.get(),
                HiveConfig.CONFLICT_TIMEOUT_MINUTES.get(),
                HiveConfig.CONFLICT_HOSTILE_THRESHOLD.get(),
                HiveConfig.CONFLICT_WAR_THRESHOLD.get(),
                HiveConfig.CONFLICT_TRUCE_MINIMUM_MINUTES.get()
        );
    }

    /** Zero when the configured timeout is not positive. */
    public long conflictTimeoutTicks() {
        return minutesToTicks(conflictTimeoutMinutes);
    }

    /** Zero when the configured truce minimum is not positive. */
    public long truceMinimumTicks() {
        return minutesToTicks(truceMinimumMinutes);
    }

    private static long minutesToTicks(double minutes) {
        if (minutes <= 0.0D) {
            return 0L;
        }
        // Uses 60 seconds times 20 ticks, so 2.5 minutes gives 3000 ticks. A tiny positive value
        // such as 0.0001 minutes rounds to 0 and is raised to 1, so a positive setting never
        // collapses into the zero result.
        return Math.max(1L, Math.round(minutes * 60.0D * 20.0D));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
