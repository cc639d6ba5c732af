/*
 * Counts loaded war units by scope and checks them against a per-side, per-front cap.
 * countForScope matches a campaign, front and source mind all at once, while countCampaign matches
 * the campaign alone. Negative caps and negative loaded counts are treated as zero.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/** Campaign/Front/side loaded-presence exposure and cap predicates. */
public final class WarLoadedUnitCapRules {
	public record LoadedUnit(UUID campaignId, UUID frontId, UUID sourceMindId) {
	}

	private WarLoadedUnitCapRules() {
	}

	public static int countForScope(
			List<LoadedUnit> loadedUnits,
			UUID campaignId,
			UUID frontId,
			UUID sourceMindId) {
		// A null in any scope id gives 0 rather than matching units whose own ids are null.
		if (loadedUnits == null || campaignId == null || frontId == null || sourceMindId == null) {
			return 0;
		}
		int count = 0;
		for (LoadedUnit unit : loadedUnits) {
			if (unit != null
					&& campaignId.equals(unit.campaignId())
					&& frontId.equals(unit.frontId())
					&& sourceMindId.equals(unit.sourceMindId())) {
				count++;
			}
		}
		return count;
	}

	public static int countCampaign(List<LoadedUnit> loadedUnits, UUID campaignId) {
		if (loadedUnits == null || campaignId == null) {
			return 0;
		}
		int count = 0;
		for (LoadedUnit unit : loadedUnits) {
			if (unit != null && campaignId.equals(unit.campaignId())) {
				count++;
			}
		}
		return count;
	}

	public static int normalizeCap(int configured) {
		return Math.max(0, configured);
	}

	public static int remainingBudget(int alreadyLoaded, int maxPerSidePerFront) {
		// For example, cap 8 with 3 loaded leaves 5, while 10 loaded leaves 0, never a negative
		// number.
		return Math.max(
				0,
				normalizeCap(maxPerSidePerFront) - Math.max(0, alreadyLoaded));
	}

	public static boolean withinCap(int alreadyLoaded, int maxPerSidePerFront) {
		// The comparison is strict, so at exactly the cap no further unit fits, and a cap of 0
		// admits none.
		return Math.max(0, alreadyLoaded) < normalizeCap(maxPerSidePerFront);
	}
}
