/*
 * Maps a relationship's affection toward a protection threshold onto a pursuit plan: whether
 * hunters pursue, at what stage, how many at most and how often. Both public entry points return
 * the peaceful plan when disabled, when the threshold is not positive, or once affection reaches
 * the threshold. Otherwise they delegate to stagedHostile, which picks a stage from affection as a
 * fraction of the threshold, and hostile then scales the interval and caps the hunter count.
 */
package com.sx.sporeaimod;

public final class ProtoHostilePursuitPolicy {
    public enum Stage {
        REJECTING,
        WARY,
        TESTING,
        ATTACHED,
        OBSESSED,
        SOFTENING
    }

    public record Plan(boolean hostile, Stage stage, int maxHunters, int intervalSeconds) {
        /**
         * Peaceful plans reuse SOFTENING as their stage, with hostile false and both the hunter
         * count and the interval at zero.
         */
        private static Plan peaceful() {
            return new Plan(false, Stage.SOFTENING, 0, 0);
        }
    }

    private ProtoHostilePursuitPolicy() {
    }

    public static Plan plan(
            double affection,
            double protectionThreshold,
            boolean enabled,
            int configuredMaxHunters,
            int baseIntervalSeconds
    ) {
        if (!enabled || protectionThreshold <= 0.0D || affection >= protectionThreshold) {
            return Plan.peaceful();
        }
        return stagedHostile(
                affection,
                protectionThreshold,
                configuredMaxHunters,
                baseIntervalSeconds
        );
    }

    /**
     * Plans pursuit triggered by a provocation. Uses the same conditions and stages as
     * {@link #plan}: disabled, non-positive-threshold, or already affectionate
     * relationships stay peaceful.
     */
    public static Plan planProvocation(
            double affection,
            double protectionThreshold,
            boolean enabled,
            int configuredMaxHunters,
            int baseIntervalSeconds
    ) {
        if (!enabled || protectionThreshold <= 0.0D || affection >= protectionThreshold) {
            return Plan.peaceful();
        }
        return stagedHostile(
                affection,
                protectionThreshold,
                configuredMaxHunters,
                baseIntervalSeconds
        );
    }

    private static Plan stagedHostile(
            double affection,
            double protectionThreshold,
            int configuredMaxHunters,
            int baseIntervalSeconds
    ) {

        // This is reached only with affection below a positive threshold, so progress lies in [0,
        // 1); negative affection clamps to 0 and lands in REJECTING. E.g. affection 30 over
        // threshold 100 gives 0.3, which falls in TESTING.
        double progress = Math.max(0.0D, affection) / protectionThreshold;
        int configuredMax = Math.max(1, configuredMaxHunters);
        int baseInterval = Math.max(1, baseIntervalSeconds);

        // Stage boundaries step by 2/15 (2/15, 4/15, 6/15, 8/15, 10/15), and everything from 10/15
        // up to 1 is SOFTENING.
        if (progress < 0.13333333333333333D) {
            return hostile(Stage.REJECTING, configuredMax, 3, baseInterval, 1, 3);
        }
        if (progress < 0.26666666666666666D) {
            return hostile(Stage.WARY, configuredMax, 2, baseInterval, 2, 3);
        }
        if (progress < 0.4D) {
            return hostile(Stage.TESTING, configuredMax, 2, baseInterval, 1, 1);
        }
        if (progress < 0.5333333333333333D) {
            return hostile(Stage.ATTACHED, configuredMax, 1, baseInterval, 4, 3);
        }
        if (progress < 0.6666666666666666D) {
            return hostile(Stage.OBSESSED, configuredMax, 1, baseInterval, 3, 2);
        }
        return hostile(Stage.SOFTENING, configuredMax, 1, baseInterval, 2, 1);
    }

    private static Plan hostile(
            Stage stage,
            int configuredMax,
            int stageMax,
            int baseInterval,
            int numerator,
            int denominator
    ) {
        // The interval is the base scaled by numerator/denominator with integer division, floored
        // at 1. Base 10 gives 3 for REJECTING (10*1/3) and 13 for ATTACHED (10*4/3), while base 1
        // in REJECTING yields 0 and is raised to 1. The hunter count is the smaller of the
        // configured cap and the stage cap.
        int interval = Math.max(1, baseInterval * numerator / denominator);
        return new Plan(true, stage, Math.min(configuredMax, stageMax), interval);
    }
}
