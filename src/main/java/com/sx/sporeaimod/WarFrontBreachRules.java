/*
 * Decides a front's next status from the size of its control value, with hysteresis: breaching
 * needs 75, and recovery needs a drop below 60.
 */
package com.sx.sporeaimod;

public final class WarFrontBreachRules {
	public static final double BREACH_CONTROL = 75.0;
	public static final double RECOVER_CONTROL = 60.0;

	private WarFrontBreachRules() {
	}

	public static WarFrontStatus status(
			WarFrontStatus previous,
			double previousControl,
			double currentControl) {
		WarFrontStatus safe = previous == null ? WarFrontStatus.CONTESTED : previous;
		// DORMANT is never left through this method.
		if (safe == WarFrontStatus.DORMANT) {
			return safe;
		}
		// Control is signed by side, so the magnitude makes a breach by either side count equally;
		// non-finite values count as 0.
		double before = Double.isFinite(previousControl)
				? Math.abs(previousControl)
				: 0.0;
		double now = Double.isFinite(currentControl)
				? Math.abs(currentControl)
				: 0.0;
		if (safe == WarFrontStatus.BREACHED) {
			// For example, a breached front at 65 stays breached, while at 59 it returns to
			// CONTESTED.
			return now < RECOVER_CONTROL ? WarFrontStatus.CONTESTED : WarFrontStatus.BREACHED;
		}
		// Only an upward crossing breaches: going from 70 to 80 does, but staying at 80 on a
		// non-breached front does not.
		if (before < BREACH_CONTROL
				&& now >= BREACH_CONTROL) {
			return WarFrontStatus.BREACHED;
		}
		return safe;
	}
}
