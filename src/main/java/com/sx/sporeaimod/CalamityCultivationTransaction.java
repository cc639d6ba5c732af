/*
 * Starts a calamity womb as one all-or-nothing step against an abstract Store. start rechecks
 * canStart, claims the womb, debits the startup cost, marks lineage, inserts, and starts the
 * cooldown only on success. If anything after the claim fails or throws, the finally block refunds
 * any debit and releases the claim.
 */
package com.sx.sporeaimod;

import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class CalamityCultivationTransaction {
	private CalamityCultivationTransaction() {
	}

	public static boolean canStart(
			UUID mindId,
			int minimumNutrients,
			int startupCost,
			Store store) {
		return mindId != null
				&& store != null
				&& CalamityIncubationRules.canStart(
				store.nutrients(mindId),
				minimumNutrients,
				startupCost,
				store.hasWomb(mindId),
				store.cooldownReady(mindId));
	}

	public static boolean start(
			UUID mindId,
			UUID wombId,
			int minimumNutrients,
			int startupCost,
			Store store,
			Runnable markLineage,
			BooleanSupplier insert) {
		if (wombId == null
				|| markLineage == null
				|| insert == null
				|| !canStart(mindId, minimumNutrients, startupCost, store)) {
			return false;
		}
		// The womb is claimed before the debit, so a failed claim costs no nutrients.
		if (!store.claimWomb(mindId, wombId)) {
			return false;
		}
		int cost = Math.max(0, startupCost);
		boolean debited = false;
		boolean inserted = false;
		try {
			if (!store.debit(mindId, cost)) {
				return false;
			}
			debited = true;
			markLineage.run();
			inserted = insert.getAsBoolean();
			if (inserted) {
				store.startCooldown(mindId);
			}
			return inserted;
		} finally {
			if (!inserted) {
				if (debited) {
					store.refund(mindId, cost);
				}
				store.releaseWomb(mindId, wombId);
			}
		}
	}

	/**
	 * Callers supply the ledger; CalamityCultivationRuntime backs it with HiveWorldData and the
	 * deployment cooldowns.
	 */
	public interface Store {
		int nutrients(UUID mindId);

		boolean cooldownReady(UUID mindId);

		boolean hasWomb(UUID mindId);

		boolean claimWomb(UUID mindId, UUID wombId);

		void releaseWomb(UUID mindId, UUID wombId);

		boolean debit(UUID mindId, int amount);

		void refund(UUID mindId, int amount);

		void startCooldown(UUID mindId);
	}
}
