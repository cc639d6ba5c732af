/*
 * Declares the core-raid options in a coreRaid config section and turns them into an immutable
 * Settings snapshot. register must run on the builder before snapshot is called, since the option
 * fields stay null until then. snapshot clamps every value to its declared range again and
 * converts second-based durations to ticks at 20 per second. startTuning picks the subset that
 * WarCoreRaidAutonomy compares to decide when its weakness history must be discarded.
 */
package com.sx.sporeaimod;

import java.util.Objects;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class WarCoreRaidConfig {
    /**
     * Static handles filled by register; reading them earlier would throw a NullPointerException.
     */
    public static ModConfigSpec.BooleanValue ENABLED; public static ModConfigSpec.IntValue SCOUT_COST;
    public static ModConfigSpec.IntValue LIFETIME_SECONDS; public static ModConfigSpec.IntValue COOLDOWN_SECONDS;
    public static ModConfigSpec.IntValue SCAN_INTERVAL_TICKS; public static ModConfigSpec.IntValue DETECTION_RADIUS;
    public static ModConfigSpec.IntValue MAX_UNITS; public static ModConfigSpec.IntValue MAX_BATCH;
    public static ModConfigSpec.IntValue MAX_CONCURRENT; public static ModConfigSpec.IntValue WEAK_NUTRIENTS;
    public static ModConfigSpec.IntValue WEAK_STRENGTH; public static ModConfigSpec.IntValue WEAK_STABLE_SECONDS;
    public static ModConfigSpec.DoubleValue COST_MULTIPLIER;
    private WarCoreRaidConfig() {}

    /**
     * Every key defined between push and pop is nested under coreRaid.
     */
    static void register(ModConfigSpec.Builder builder) {
        builder.push("coreRaid");
        ENABLED = builder.comment("Allow new paid core reconnaissance tasks. Does not create additional AI requests.")
                .translation("spore_ai.configuration.coreRaid.enabled").define("enabled", true);
        SCOUT_COST = builder.comment("Nutrients charged to the exact Mind after successful scout insertion.")
                .translation("spore_ai.configuration.coreRaid.scoutCost")
                .defineInRange("scoutCost", 100, 1, 1_000_000);
        LIFETIME_SECONDS = builder.comment("Maximum reconnaissance/deployment task lifetime. Existing deadlines are not reset.")
                .translation("spore_ai.configuration.coreRaid.lifetimeSeconds")
                .defineInRange("lifetimeSeconds", 60, 1, 3_600);
        COOLDOWN_SECONDS = builder.comment("Cooldown per source Mind after starting a task. Existing cooldowns are not reset.")
                .translation("spore_ai.configuration.coreRaid.cooldownSeconds")
                .defineInRange("cooldownSeconds", 300, 1, 86_400);
        SCAN_INTERVAL_TICKS = builder.comment("Ticks between loaded local core sensing attempts; lower values cost more server work.")
                .translation("spore_ai.configuration.coreRaid.scanIntervalTicks")
                .defineInRange("scanIntervalTicks", 40, 1, 1_200);
        DETECTION_RADIUS = builder.comment("Spherical loaded-entity sensing radius. Never loads chunks or reads global enemy positions.")
                .translation("spore_ai.configuration.coreRaid.detectionRadius")
                .defineInRange("detectionRadius", 48, 1, 128);
        MAX_UNITS = builder.comment("Maximum paid members per raid or manual dispatch (1-256). Arrivals remain batched; nutrient, local army and lifetime limits still apply.")
                .translation("spore_ai.configuration.coreRaid.maxUnits")
                .defineInRange("maxUnits", 4, 1, 256);
        // Both this range and the clamp in snapshot limit the batch to 1 or 2.
        MAX_BATCH = builder.comment("Maximum arrivals each second; hard safety cap is two.")
                .translation("spore_ai.configuration.coreRaid.maxBatch")
                .defineInRange("maxBatch", 2, 1, 2);
        MAX_CONCURRENT = builder.comment("Maximum active raids server-wide; source Minds are still limited to one each.")
                .translation("spore_ai.configuration.coreRaid.maxConcurrent")
                .defineInRange("maxConcurrent", 4, 1, 16);
        COST_MULTIPLIER = builder.comment("Multiplier on existing unit nutrient costs, rounded up for each successful arrival.")
                .translation("spore_ai.configuration.coreRaid.costMultiplier")
                .defineInRange("costMultiplier", 1.5D, 1.0D, 16.0D);
        // Compared against the enemy Mind's nutrient points by WarCoreRaidAutonomy, which also
        // requires them to be non-negative.
        WEAK_NUTRIENTS = builder.comment("Maximum enemy nutrient balance for autonomous eligibility; never exposed as dialogue.")
                .translation("spore_ai.configuration.coreRaid.weakNutrients")
                .defineInRange("weakNutrients", 200, 0, 1_000_000);
        WEAK_STRENGTH = builder.comment("Maximum complete deduplicated enemy strength. Unknown or incomplete armies never qualify.")
                .translation("spore_ai.configuration.coreRaid.weakStrength")
                .defineInRange("weakStrength", 6, 0, 100_000);
        // Converted to ticks in snapshot: 10 seconds become 200 ticks of continuous weakness.
        WEAK_STABLE_SECONDS = builder.comment("Required continuous weakness duration before an autonomous raid may start.")
                .translation("spore_ai.configuration.coreRaid.weakStableSeconds")
                .defineInRange("weakStableSeconds", 10, 1, 3_600);
        builder.pop();
    }

    /**
     * Durations are multiplied as long values: lifetime 60 s gives 1200 ticks, cooldown 300 s
     * gives 6000 ticks. Out-of-range stored values are pulled back to the nearest bound.
     */
    public static Settings snapshot() {
        // Ensures HiveConfig is loaded before these values are read.
        Objects.requireNonNull(HiveConfig.SPEC);
        return new Settings(ENABLED.get(), clamp(SCOUT_COST.get(), 1, 1_000_000),
                20L * clamp(LIFETIME_SECONDS.get(), 1, 3_600), 20L * clamp(COOLDOWN_SECONDS.get(), 1, 86_400),
                clamp(SCAN_INTERVAL_TICKS.get(), 1, 1_200), clamp(DETECTION_RADIUS.get(), 1, 128),
                clamp(MAX_UNITS.get(), 1, 256), clamp(MAX_BATCH.get(), 1, 2),
                clamp(MAX_CONCURRENT.get(), 1, 16), multiplier(COST_MULTIPLIER.get()),
                clamp(WEAK_NUTRIENTS.get(), 0, 1_000_000), clamp(WEAK_STRENGTH.get(), 0, 100_000),
                20L * clamp(WEAK_STABLE_SECONDS.get(), 1, 3_600));
    }

    /**
     * Bounds a value into the range: clamp(0, 1, 256) gives 1 and clamp(300, 1, 256) gives 256.
     */
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /**
     * NaN or infinite values fall back to the 1.5 default; finite values are bounded, so 20.0
     * becomes 16.0.
     */
    private static double multiplier(double value) { return Double.isFinite(value) ? Math.max(1D, Math.min(16D, value)) : 1.5D; }
    /**
     * Only six values feed Tuning, so changing lifetime, cooldown, scan interval, radius, unit,
     * batch or cost settings leaves Tuning unchanged.
     */
    public record Settings(boolean enabled, int scoutCost, long lifetimeTicks, long cooldownTicks,
                           int scanIntervalTicks, int detectionRadius, int maxUnits,
                           int maxBatch, int maxConcurrent, double costMultiplier,
                           int weakNutrients, int weakStrength, long weaknessStableTicks) { public WarCoreRaidRules.Tuning startTuning() {
            return new WarCoreRaidRules.Tuning(enabled, scoutCost, weakNutrients,
                    weakStrength, weaknessStableTicks, maxConcurrent);
        } }
}
