/*
 * Builds one immutable set of war-campaign tuning values, from either built-in defaults or the mod
 * config, and repairs inconsistent settings on the way in. Both `defaults()` and `fromConfig()`
 * pass flat positional values to `normalized()`. `normalized()` clamps negative or non-finite
 * numbers to zero and makes the promotion and nutrient thresholds non-decreasing. It then keeps
 * each regression threshold strictly below the promotion threshold it pairs with before building
 * the record. The compact constructor only makes unmodifiable list copies and cleans the unit-name
 * lists, so numbers passed straight to the constructor are not clamped.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;

/** Immutable war tuning. */
public record WarTuning(
        boolean campaignEscalationEnabled,
        List<Integer> phaseMinimumSeconds,
        List<Double> promotionPressure,
        int calamityMinimumTotalSeconds,
        int idleDecayDelaySeconds,
        double pressureDecayPerMinute,
        boolean phaseRegressionEnabled,
        int regressionCooldownSeconds,
        List<Double> regressionPressure,
        double unitAttackPressure,
        double unitKillPressure,
        double mindGirlAttackPressure,
        double coreAttackPressure,
        double coreDestroyedPressure,
        int deploymentIntervalSeconds,
        int deploymentMaxBatch,
        List<Integer> militaryNutrientThresholds,
        boolean warCalamitiesEnabled,
        double breakTrucePenaltyMultiplier,
        boolean advancedCustomUnitTiersEnabled,
        List<String> customTier1Units,
        List<String> customTier2Units,
        List<String> customTier3Units,
        List<String> customTier4Units,
        List<String> customTier5Units) {

    /**
     * A null list becomes empty, and `List.copyOf` gives an unmodifiable copy, so callers' later
     * edits to their lists do not reach the record; `List.copyOf` also rejects null elements with
     * a `NullPointerException`.
     */
    public WarTuning {
        phaseMinimumSeconds = List.copyOf(phaseMinimumSeconds == null ? List.of() : phaseMinimumSeconds);
        promotionPressure = List.copyOf(promotionPressure == null ? List.of() : promotionPressure);
        regressionPressure = List.copyOf(regressionPressure == null ? List.of() : regressionPressure);
        militaryNutrientThresholds = List.copyOf(
                militaryNutrientThresholds == null ? List.of() : militaryNutrientThresholds);
        // The tier unit lists drop null and blank names and trim the rest, keeping their order and
        // any duplicates.
        customTier1Units = cleanList(customTier1Units);
        customTier2Units = cleanList(customTier2Units);
        customTier3Units = cleanList(customTier3Units);
        customTier4Units = cleanList(customTier4Units);
        customTier5Units = cleanList(customTier5Units);
    }

    /**
     * The literals follow the parameter order of `normalized`. With defaults, the regression
     * values 120, 60, 25 and 5 are already below their paired promotion values 150, 80, 35 and 10,
     * so normalization leaves them as given.
     */
    public static WarTuning defaults() {
        return normalized(true, 60, 120, 180, 240, 10.0,
                35.0, 80.0, 150.0,
                600, 300, 10.0,
                true, 120,
                120.0, 60.0, 25.0, 5.0,
                1.0, 5.0, 12.0, 15.0, 40.0,
                30, 4,
                20, 50, 100, 200, 400,
                true, 2.0,
                false, List.of(), List.of(), List.of(), List.of(), List.of());
    }

    /**
     * Each setting is read when this is called, so a later config change needs a new call;
     * arguments are positional and must match the order of `normalized` exactly.
     */
    public static WarTuning fromConfig() {
        return normalized(
                HiveConfig.ENABLE_WAR_CAMPAIGN_ESCALATION.get(),
                HiveConfig.WAR_MOBILIZATION_MIN_SECONDS.get(),
                HiveConfig.WAR_SKIRMISH_MIN_SECONDS.get(),
                HiveConfig.WAR_BATTLE_MIN_SECONDS.get(),
                HiveConfig.WAR_ESCALATION_MIN_SECONDS.get(),
                HiveConfig.WAR_MOBILIZATION_PROMOTION_PRESSURE.get(),
                HiveConfig.WAR_SKIRMISH_PROMOTION_PRESSURE.get(),
                HiveConfig.WAR_BATTLE_PROMOTION_PRESSURE.get(),
                HiveConfig.WAR_ESCALATION_PROMOTION_PRESSURE.get(),
                HiveConfig.WAR_CALAMITY_MIN_TOTAL_SECONDS.get(),
                HiveConfig.WAR_IDLE_DECAY_DELAY_SECONDS.get(),
                HiveConfig.WAR_PRESSURE_DECAY_PER_MINUTE.get(),
                HiveConfig.ENABLE_WAR_PHASE_REGRESSION.get(),
                HiveConfig.WAR_REGRESSION_COOLDOWN_SECONDS.get(),
                HiveConfig.WAR_REGRESSION_CALAMITY_PRESSURE.get(),
                HiveConfig.WAR_REGRESSION_ESCALATION_PRESSURE.get(),
                HiveConfig.WAR_REGRESSION_BATTLE_PRESSURE.get(),
                HiveConfig.WAR_REGRESSION_SKIRMISH_PRESSURE.get(),
                HiveConfig.WAR_PRESSURE_UNIT_ATTACK.get(),
                HiveConfig.WAR_PRESSURE_UNIT_KILL.get(),
                HiveConfig.WAR_PRESSURE_MIND_GIRL_ATTACK.get(),
                HiveConfig.WAR_PRESSURE_CORE_ATTACK.get(),
                HiveConfig.WAR_PRESSURE_CORE_DESTROYED.get(),
                HiveConfig.WAR_DEPLOYMENT_INTERVAL_SECONDS.get(),
                HiveConfig.WAR_DEPLOYMENT_MAX_BATCH.get(),
                HiveConfig.WAR_NUTRIENT_TIER_1.get(),
                HiveConfig.WAR_NUTRIENT_TIER_2.get(),
                HiveConfig.WAR_NUTRIENT_TIER_3.get(),
                HiveConfig.WAR_NUTRIENT_TIER_4.get(),
                HiveConfig.WAR_NUTRIENT_TIER_5.get(),
                HiveConfig.ENABLE_WAR_CALAMITIES.get(),
                HiveConfig.BREAK_TRUCE_PENALTY_MULTIPLIER.get(),
                HiveConfig.ENABLE_ADVANCED_WAR_UNIT_TIERS.get(),
                strings(HiveConfig.WAR_TIER_1_UNITS.get()),
                strings(HiveConfig.WAR_TIER_2_UNITS.get()),
                strings(HiveConfig.WAR_TIER_3_UNITS.get()),
                strings(HiveConfig.WAR_TIER_4_UNITS.get()),
                strings(HiveConfig.WAR_TIER_5_UNITS.get()));
    }

    /**
     * Single entry point that turns raw scalar settings into the record's lists; the phase-minimum
     * and promotion lists run mobilization, skirmish, battle, escalation, and the nutrient list
     * runs tiers 1 to 5.
     */
    public static WarTuning normalized(
            boolean campaignEscalationEnabled,
            int mobilizationMinSeconds,
            int skirmishMinSeconds,
            int battleMinSeconds,
            int escalationMinSeconds,
            double mobilizationPromotionPressure,
            double skirmishPromotionPressure,
            double battlePromotionPressure,
            double escalationPromotionPressure,
            int calamityMinimumTotalSeconds,
            int idleDecayDelaySeconds,
            double pressureDecayPerMinute,
            boolean phaseRegressionEnabled,
            int regressionCooldownSeconds,
            double regressionCalamityPressure,
            double regressionEscalationPressure,
            double regressionBattlePressure,
            double regressionSkirmishPressure,
            double unitAttackPressure,
            double unitKillPressure,
            double mindGirlAttackPressure,
            double coreAttackPressure,
            double coreDestroyedPressure,
            int deploymentIntervalSeconds,
            int deploymentMaxBatch,
            int nutrientTier1,
            int nutrientTier2,
            int nutrientTier3,
            int nutrientTier4,
            int nutrientTier5,
            boolean warCalamitiesEnabled,
            double breakTrucePenaltyMultiplier,
            boolean advancedCustomUnitTiersEnabled,
            List<String> customTier1Units,
            List<String> customTier2Units,
            List<String> customTier3Units,
            List<String> customTier4Units,
            List<String> customTier5Units) {
        // Promotion thresholds are normalized first because the regression thresholds are capped
        // against these cleaned values, not the raw inputs.
        List<Double> promotions = normalizePromotionThresholds(
                mobilizationPromotionPressure, skirmishPromotionPressure,
                battlePromotionPressure, escalationPromotionPressure);
        // Every numeric field except the flags passes through `nonNegative`, so no tuning value in
        // the result is negative or NaN.
        return new WarTuning(
                campaignEscalationEnabled,
                List.of(nonNegative(mobilizationMinSeconds), nonNegative(skirmishMinSeconds),
                        nonNegative(battleMinSeconds), nonNegative(escalationMinSeconds)),
                promotions,
                nonNegative(calamityMinimumTotalSeconds),
                nonNegative(idleDecayDelaySeconds),
                nonNegative(pressureDecayPerMinute),
                phaseRegressionEnabled,
                nonNegative(regressionCooldownSeconds),
                normalizeRegressionThresholds(promotions, regressionCalamityPressure,
                        regressionEscalationPressure, regressionBattlePressure, regressionSkirmishPressure),
                nonNegative(unitAttackPressure), nonNegative(unitKillPressure),
                nonNegative(mindGirlAttackPressure), nonNegative(coreAttackPressure),
                nonNegative(coreDestroyedPressure),
                nonNegative(deploymentIntervalSeconds), nonNegative(deploymentMaxBatch),
                normalizeMilitaryThresholds(nutrientTier1, nutrientTier2, nutrientTier3,
                        nutrientTier4, nutrientTier5),
                warCalamitiesEnabled,
                nonNegative(breakTrucePenaltyMultiplier),
                advancedCustomUnitTiersEnabled,
                customTier1Units, customTier2Units, customTier3Units,
                customTier4Units, customTier5Units);
    }

    /** Non-decreasing nutrient thresholds for tiers 1 through 5. */
    public static List<Integer> normalizeMilitaryThresholds(int t1, int t2, int t3,
                                                            int t4, int t5) {
        // Each tier is raised to at least the tier before it; for example 50, 20, 100, -5, 300
        // becomes 50, 50, 100, 100, 300.
        int tier1 = nonNegative(t1);
        int tier2 = Math.max(tier1, nonNegative(t2));
        int tier3 = Math.max(tier2, nonNegative(t3));
        int tier4 = Math.max(tier3, nonNegative(t4));
        int tier5 = Math.max(tier4, nonNegative(t5));
        return List.of(tier1, tier2, tier3, tier4, tier5);
    }

    /**
     * Non-decreasing promotion thresholds in the order mobilization, skirmish, battle, escalation.
     */
    public static List<Double> normalizePromotionThresholds(double mobilization,
                                                            double skirmish,
                                                            double battle,
                                                            double escalation) {
        // A NaN, infinite or negative mobilization value becomes 0.0, and each later threshold is
        // lifted to at least the previous one; for example 10, 5, 80, 150 becomes 10, 10, 80, 150.
        double mobilizationClean = nonNegative(mobilization);
        double skirmishClean = Math.max(mobilizationClean, nonNegative(skirmish));
        double battleClean = Math.max(skirmishClean, nonNegative(battle));
        double escalationClean = Math.max(battleClean, nonNegative(escalation));
        return List.of(mobilizationClean, skirmishClean, battleClean, escalationClean);
    }

    /**
     * Regression thresholds in the order calamity, escalation, battle, skirmish. Each is kept
     * strictly below the matching promotion threshold so the two cannot oscillate; a zero
     * promotion threshold yields zero.
     */
    public static List<Double> normalizeRegressionThresholds(List<Double> promotionPressure,
                                                             double calamity,
                                                             double fromEscalation,
                                                             double fromBattle,
                                                             double fromSkirmish) {
        // A null or short promotion list is treated as all zeros, which makes every regression
        // threshold zero through `below`.
        List<Double> promotion = promotionPressure == null || promotionPressure.size() < 4
                ? List.of(0.0, 0.0, 0.0, 0.0) : promotionPressure;
        // Each regression threshold is capped by the promotion threshold one phase lower. Calamity
        // pairs with escalation (index 3), escalation with battle (2), battle with skirmish (1),
        // and skirmish with mobilization (0).
        return List.of(
                below(promotion.get(3), calamity),
                below(promotion.get(2), fromEscalation),
                below(promotion.get(1), fromBattle),
                below(promotion.get(0), fromSkirmish));
    }

    /**
     * Returns the configured value but never at or above the promotion value; for example, a
     * promotion value of 150 with a configured 200 gives `Math.nextDown(150.0)`, the largest
     * double just under 150.
     */
    private static double below(double promotionThreshold, double configuredThreshold) {
        double promotion = nonNegative(promotionThreshold);
        double configured = nonNegative(configuredThreshold);
        // Without this guard, a zero promotion value would give `Math.nextDown(0.0)`, a tiny
        // negative number, and the result could drop below zero.
        if (promotion <= 0.0) return 0.0;
        return Math.min(configured, Math.nextDown(promotion));
    }

    private static int nonNegative(int value) {
        return Math.max(0, value);
    }

    private static double nonNegative(double value) {
        // The finiteness check is needed because `Math.max(0.0, NaN)` returns NaN; NaN and both
        // infinities map to 0.0.
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    private static List<String> strings(List<? extends String> values) {
        // Copying into an `ArrayList` turns the wildcard-typed config list into a `List<String>`
        // that `cleanList` accepts.
        return values == null || values.isEmpty() ? List.of() : cleanList(new ArrayList<>(values));
    }

    /**
     * Stream `toList()` returns an unmodifiable list; an input made only of blank or null entries
     * yields an empty list rather than null.
     */
    private static List<String> cleanList(List<String> values) {
        return values == null || values.isEmpty()
                ? List.of()
                : values.stream().filter(value -> value != null && !value.isBlank())
                        .map(String::trim)
                        .toList();
    }
}
