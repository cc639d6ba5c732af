/*
 * Works out how strong a side's military can be from two limits: the war phase and the nutrient
 * points. Each limit maps to a tier, and effectiveTier keeps the lower one via
 * WarMilitaryTier.lowerOf. Nutrient tiers come from five ascending thresholds taken from tuning.
 */
package com.sx.sporeaimod;

import java.util.List;

public final class WarMilitaryTierRules {
	private WarMilitaryTierRules() {
	}

	public static WarMilitaryTier phaseTier(WarPhase phase) {
		if (phase == null) {
			return WarMilitaryTier.NONE;
		}
		return switch (phase) {
			case MOBILIZATION -> WarMilitaryTier.TIER_1;
			case SKIRMISH -> WarMilitaryTier.TIER_2;
			case BATTLE -> WarMilitaryTier.TIER_3;
			case ESCALATION -> WarMilitaryTier.TIER_4;
			case CALAMITY -> WarMilitaryTier.TIER_5;
		};
	}

	public static WarMilitaryTier nutrientTier(int nutrientPoints, WarTuning tuning) {
		int points = Math.max(0, nutrientPoints);
		List<Integer> thresholds = thresholds(tuning);
		// Each threshold is the lowest point count for the next tier; for example, with thresholds
		// 10, 10, 30, 30, 50, 25 points fail only the third check and give TIER_2.
		if (points < thresholds.get(0)) {
			return WarMilitaryTier.NONE;
		}
		if (points < thresholds.get(1)) {
			return WarMilitaryTier.TIER_1;
		}
		if (points < thresholds.get(2)) {
			return WarMilitaryTier.TIER_2;
		}
		if (points < thresholds.get(3)) {
			return WarMilitaryTier.TIER_3;
		}
		if (points < thresholds.get(4)) {
			return WarMilitaryTier.TIER_4;
		}
		return WarMilitaryTier.TIER_5;
	}

	public static WarMilitaryTier effectiveTier(
			WarPhase phase,
			int nutrientPoints,
			WarTuning tuning) {
		return WarMilitaryTier.lowerOf(phaseTier(phase), nutrientTier(nutrientPoints, tuning));
	}

	private static List<Integer> thresholds(WarTuning tuning) {
		List<Integer> values = tuning == null
				? List.of()
				: tuning.militaryNutrientThresholds();
		// Null tuning, a null list or fewer than five entries fall back to the default thresholds
		// as a whole; entries past the fifth are ignored.
		if (values == null || values.size() < 5) {
			return WarTuning.defaults().militaryNutrientThresholds();
		}
		int t1 = Math.max(0, values.get(0));
		// Each threshold is raised to at least the one before, so the ladder never goes down; for
		// example, 10, 5, 30, 20, 50 becomes 10, 10, 30, 30, 50.
		int t2 = Math.max(t1, Math.max(0, values.get(1)));
		int t3 = Math.max(t2, Math.max(0, values.get(2)));
		int t4 = Math.max(t3, Math.max(0, values.get(3)));
		int t5 = Math.max(t4, Math.max(0, values.get(4)));
		return List.of(t1, t2, t3, t4, t5);
	}
}
