/*
 * Charges nutrients for calamity womb growth against an abstract Store. canAdvance gates the
 * growth clock on having at least one price's worth of nutrients. attempt charges
 * CalamityIncubationRules.growthCost between the paid and target biomass, writes the biomass,
 * records the target as paid, and refunds the debit if a step after it throws.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class CalamityGrowthTransaction {
	private CalamityGrowthTransaction() {
	}

	public static boolean canAdvance(UUID mindId, int price, Store store) {
		return mindId != null
				&& store != null
				&& store.nutrients(mindId) >= Math.max(0, price);
	}

	public static boolean advanceClock(
			UUID mindId,
			int price,
			Store store,
			Runnable advance) {
		if (advance == null || !canAdvance(mindId, price, store)) {
			return false;
		}
		advance.run();
		return true;
	}

	public static boolean attempt(
			UUID mindId,
			int paidBiomass,
			int targetBiomass,
			int price,
			Store store,
			Runnable writeBiomass) {
		if (mindId == null || store == null || writeBiomass == null) {
			return false;
		}
		int paid = Math.max(0, paidBiomass);
		// Shrinking below the already-paid biomass is rejected without any charge.
		if (targetBiomass < paid) {
			return false;
		}
		int due = CalamityIncubationRules.growthCost(
				paid,
				targetBiomass,
				price);
		boolean debited = false;
		boolean applied = false;
		try {
			// When nothing is due, the debit is skipped and the biomass is still written and
			// recorded.
			if (due > 0) {
				if (!store.debit(mindId, due)) {
					return false;
				}
				debited = true;
			}
			writeBiomass.run();
			store.recordPaid(targetBiomass);
			applied = true;
			return true;
		} finally {
			// Refunds only when a debit happened and the write or record did not finish.
			if (!applied && debited) {
				store.refund(mindId, due);
			}
		}
	}

	public interface Store {
		int nutrients(UUID mindId);

		boolean debit(UUID mindId, int amount);

		void refund(UUID mindId, int amount);

		void recordPaid(int biomass);
	}
}
