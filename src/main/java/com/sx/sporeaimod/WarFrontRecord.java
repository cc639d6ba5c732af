/*
 * Holds one war front between two distinct minds, each with an endpoint node, committed strength,
 * reserve and objective. The front also carries a shared status, a signed control value and two
 * tick stamps. The constructor puts the pair in a fixed orientation: the mind whose UUID string
 * sorts lower always becomes the first side. Every paired field is swapped with it and control is
 * negated, so the same front built with its sides in either order yields equal records.
 * Out-of-range or missing values are replaced with defaults or clamped, so stored records always
 * have non-null status and objectives. Strength values are always bounded.
 */
package com.sx.sporeaimod;

import java.util.Objects;
import java.util.UUID;

public record WarFrontRecord(
		UUID frontId,
		UUID firstMindId,
		UUID secondMindId,
		UUID firstNodeId,
		UUID secondNodeId,
		WarFrontStatus status,
		double control,
		int firstCommittedStrength,
		int firstReserve,
		WarFrontRecord.Objective firstObjective,
		int secondCommittedStrength,
		int secondReserve,
		WarFrontRecord.Objective secondObjective,
		long lastLoadedBattleTick,
		long lastBackgroundSimulationTick) {
	public enum Objective {
		NONE,
		RECONNOITER,
		ASSEMBLE,
		DEFEND,
		REINFORCE,
		ASSAULT,
		RAID_SUPPLY,
		RETREAT,
		SIEGE_CORE,
		PROTECT_RECOVERY
	}

	public WarFrontRecord {
		Objects.requireNonNull(frontId, "frontId");
		Objects.requireNonNull(firstMindId, "firstMindId");
		Objects.requireNonNull(secondMindId, "secondMindId");
		Objects.requireNonNull(firstNodeId, "firstNodeId");
		Objects.requireNonNull(secondNodeId, "secondNodeId");
		if (firstMindId.equals(secondMindId)) {
			throw new IllegalArgumentException("war front requires two distinct MindIds");
		}
		if (firstNodeId.equals(secondNodeId)) {
			throw new IllegalArgumentException("war front requires two distinct endpoint nodes");
		}
		// Ordering uses the UUID string form, which can differ from UUID.compareTo's signed-long
		// order, so any other code relying on this orientation must compare the same way.
		if (firstMindId.toString().compareTo(secondMindId.toString()) > 0) {
			UUID mindSwap = firstMindId;
			firstMindId = secondMindId;
			secondMindId = mindSwap;
			UUID nodeSwap = firstNodeId;
			firstNodeId = secondNodeId;
			secondNodeId = nodeSwap;
			int committedSwap = firstCommittedStrength;
			firstCommittedStrength = secondCommittedStrength;
			secondCommittedStrength = committedSwap;
			int reserveSwap = firstReserve;
			firstReserve = secondReserve;
			secondReserve = reserveSwap;
			Objective objectiveSwap = firstObjective;
			firstObjective = secondObjective;
			secondObjective = objectiveSwap;
			// Control is measured relative to the first side, so the sign flips with the swap; for
			// example, 40 becomes -40.
			control = -control;
		}
		status = status == null ? WarFrontStatus.SCOUTING : status;
		// Negation happens before this check, so NaN still ends as 0; for example, 150 clamps to
		// 100.
		control = Double.isFinite(control) ? clamp(control, -100.0, 100.0) : 0.0;
		firstCommittedStrength = clampStrength(firstCommittedStrength);
		firstReserve = clampStrength(firstReserve);
		firstObjective = firstObjective == null ? Objective.NONE : firstObjective;
		secondCommittedStrength = clampStrength(secondCommittedStrength);
		secondReserve = clampStrength(secondReserve);
		secondObjective = secondObjective == null ? Objective.NONE : secondObjective;
		lastLoadedBattleTick = Math.max(0L, lastLoadedBattleTick);
		lastBackgroundSimulationTick = Math.max(0L, lastBackgroundSimulationTick);
	}

	public String campaignPairKey() {
		return MindConflictRules.pairKey(this.firstMindId, this.secondMindId);
	}

	private static int clampStrength(int value) {
		// Strength and reserve values are bounded to 0 through 1,000,000; for example, -5 becomes
		// 0.
		return Math.max(0, Math.min(1_000_000, value));
	}

	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}
}
