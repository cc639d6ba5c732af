/*
 * Turns the War Theater's common-config values into a Tuning record, either live through
 * snapshot() or from fixed fallbacks through defaults(). Both paths go through the record's
 * compact constructor, which clamps every numeric field into a fixed range and replaces a null
 * damage mode or a NaN victory share, so a Tuning's values always lie within those ranges. A
 * shorter constructor fills the two AI pacing fields with the same values defaults() uses.
 */
package com.sx.sporeaimod;

/**
 * Immutable tuning snapshot for the shared War Theater. Each call to
 * snapshot() reads the current common-config values.
 */
public final class WarTheaterConfig {
    /**
     * Fallback victory share, used by defaults() and whenever a NaN share reaches the constructor.
     */
    private static final double DEFAULT_TERRITORIAL_VICTORY_SHARE = 0.70D;

    private WarTheaterConfig() {
    }

    /**
     * Reads each HiveConfig value once per call, so a config change shows up on the next snapshot
     * while an existing Tuning keeps its old values. Out-of-range config values are not rejected
     * here; the record's constructor clamps them.
     */
    public static Tuning snapshot() {
        return new Tuning(
                HiveConfig.ENABLE_STRATEGIC_WAR_THEATER.get(),
                HiveConfig.ENABLE_BACKGROUND_WAR_SIMULATION.get(),
                HiveConfig.BACKGROUND_WAR_INTERVAL_SECONDS.get(),
                HiveConfig.BACKGROUND_WAR_MAX_CAMPAIGNS_PER_TICK.get(),
                HiveConfig.WAR_BLOCK_DAMAGE_MODE.get(),
                HiveConfig.WAR_SUPPLY_LINK_DISTANCE.get(),
                HiveConfig.WAR_NODE_CAPTURE_SECONDS.get(),
                HiveConfig.WAR_MAX_ACTIVE_FRONTS_PER_CAMPAIGN.get(),
                HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT.get(),
                HiveConfig.WAR_AI_EVENT_COALESCE_SECONDS.get(),
                HiveConfig.WAR_STRATEGY_DECISION_INTERVAL_SECONDS.get(),
                HiveConfig.WAR_AI_QUIET_BACKOFF_MAX_SECONDS.get(),
                HiveConfig.WAR_STALEMATE_MINUTES.get(),
                HiveConfig.WAR_TERRITORIAL_VICTORY_SHARE.get(),
                HiveConfig.WAR_TERRITORIAL_VICTORY_HOLD_MINUTES.get());
    }

    /**
     * Fixed values in canonical parameter order; each already lies inside the constructor's range,
     * so clamping leaves them unchanged.
     */
    static Tuning defaults() {
        return new Tuning(true, true, 60, 2, WarBlockDamageMode.ENEMY_WAR_ASSETS_ONLY, 256, 60, 3, 24, 5, 300,
                1800, 20, DEFAULT_TERRITORIAL_VICTORY_SHARE, 5);
    }

    public record Tuning(
            boolean enabled,
            boolean backgroundSimulationEnabled,
            int backgroundIntervalSeconds,
            int backgroundMaxCampaignsPerTick,
            WarBlockDamageMode blockDamageMode,
            int supplyLinkDistance,
            int nodeCaptureSeconds,
            int maxActiveFrontsPerCampaign,
            int maxLoadedUnitsPerSidePerFront,
            int warAiEventCoalesceSeconds,
            int strategyDecisionIntervalSeconds,
            int warAiQuietBackoffMaxSeconds,
            int stalemateMinutes,
            double territorialVictoryShare,
            int territorialVictoryHoldMinutes) {
        /**
         * Runs on every construction path, including the shorter constructor, so the bounds hold
         * for any Tuning; for example a backgroundIntervalSeconds of 2 becomes 5 and one of 10000
         * becomes 3600.
         */
        public Tuning {
            backgroundIntervalSeconds = clamp(backgroundIntervalSeconds, 5, 3600);
            backgroundMaxCampaignsPerTick = clamp(backgroundMaxCampaignsPerTick, 1, 64);
            blockDamageMode = blockDamageMode == null
                    ? WarBlockDamageMode.ENEMY_WAR_ASSETS_ONLY
                    : blockDamageMode;
            supplyLinkDistance = clamp(supplyLinkDistance, 16, 2048);
            nodeCaptureSeconds = clamp(nodeCaptureSeconds, 5, 3600);
            maxActiveFrontsPerCampaign = clamp(maxActiveFrontsPerCampaign, 1, 16);
            maxLoadedUnitsPerSidePerFront = clamp(maxLoadedUnitsPerSidePerFront, 1, 128);
            // Zero is allowed here, unlike every other timing field, whose minimum is at least 1.
            warAiEventCoalesceSeconds = clamp(warAiEventCoalesceSeconds, 0, 60);
            strategyDecisionIntervalSeconds = clamp(strategyDecisionIntervalSeconds, 10, 3600);
            warAiQuietBackoffMaxSeconds = clamp(warAiQuietBackoffMaxSeconds, 10, 7200);
            stalemateMinutes = clamp(stalemateMinutes, 1, 1440);
            // NaN needs its own branch because Math.min and Math.max return NaN when either
            // argument is NaN, so clamping would pass it through; infinities clamp normally, e.g.
            // 0.3 becomes 0.50 and positive infinity becomes 1.0.
            territorialVictoryShare = Double.isNaN(territorialVictoryShare)
                    ? DEFAULT_TERRITORIAL_VICTORY_SHARE
                    : clamp(territorialVictoryShare, 0.50D, 1.0D);
            territorialVictoryHoldMinutes = clamp(territorialVictoryHoldMinutes, 1, 1440);
        }

        /**
         * Omits the AI event coalescing and quiet-backoff fields, supplying 5 and 1800, before
         * delegating to the canonical constructor, which still clamps every argument.
         */
        public Tuning(
                boolean enabled,
                boolean backgroundSimulationEnabled,
                int backgroundIntervalSeconds,
                int backgroundMaxCampaignsPerTick,
                WarBlockDamageMode blockDamageMode,
                int supplyLinkDistance,
                int nodeCaptureSeconds,
                int maxActiveFrontsPerCampaign,
                int maxLoadedUnitsPerSidePerFront,
                int strategyDecisionIntervalSeconds,
                int stalemateMinutes,
                double territorialVictoryShare,
                int territorialVictoryHoldMinutes) {
            this(enabled, backgroundSimulationEnabled, backgroundIntervalSeconds,
                    backgroundMaxCampaignsPerTick, blockDamageMode, supplyLinkDistance, nodeCaptureSeconds,
                    maxActiveFrontsPerCampaign, maxLoadedUnitsPerSidePerFront, 5,
                    strategyDecisionIntervalSeconds, 1800, stalemateMinutes,
                    territorialVictoryShare, territorialVictoryHoldMinutes);
        }

        /**
         * Applies the upper bound first, then the lower; since each caller passes minimum below
         * maximum, the result lies in that range.
         */
        private static int clamp(int value, int minimum, int maximum) {
            return Math.max(minimum, Math.min(maximum, value));
        }

        private static double clamp(double value, double minimum, double maximum) {
            return Math.max(minimum, Math.min(maximum, value));
        }
    }
}
