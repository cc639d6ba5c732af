/*
 * Defines military tiers with numeric levels from 0 to 5 and picks the lower of two tiers.
 */
package com.sx.sporeaimod;

/**
 * Military tiers for SporeWar, ordered by level; NONE is the lowest.
 */
public enum WarMilitaryTier {
	NONE(0),
	TIER_1(1),
	TIER_2(2),
	TIER_3(3),
	TIER_4(4),
	TIER_5(5);

	private final int level;

	WarMilitaryTier(int level) {
		this.level = level;
	}

	public int level() {
		return this.level;
	}

	public static WarMilitaryTier lowerOf(WarMilitaryTier first, WarMilitaryTier second) {
		// A null argument counts as NONE, and when both levels are equal the first argument wins.
		WarMilitaryTier safeFirst = first == null ? NONE : first;
		WarMilitaryTier safeSecond = second == null ? NONE : second;
		return safeFirst.level <= safeSecond.level ? safeFirst : safeSecond;
	}
}
