/*
 * Runs the purchase step that grows a calamity from the biomass already paid to a target amount.
 * The owner is charged the growth cost first, then the identity is marked and the insert is tried;
 * only a successful insert records the target as paid. If the insert returns false or throws after
 * a charge, the charge is refunded in the finally block.
 */
package com.sx.sporeaimod;

import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class CalamityBirthTransaction {
    private CalamityBirthTransaction() {
    }

    public static boolean attempt(UUID owner,
                                  int paidBiomass,
                                  int targetBiomass,
                                  int birthCost,
                                  Store store,
                                  Runnable markIdentity,
                                  BooleanSupplier insert) {
        // Any missing argument fails before anything is charged or run.
        if (owner == null || store == null || markIdentity == null || insert == null) {
            return false;
        }
        int paid = Math.max(0, paidBiomass);
        // The target is never below the amount paid, so paid 30 with target 20 becomes target 30
        // and nothing is grown.
        int target = Math.max(paid, Math.max(0, targetBiomass));
        int charged = CalamityIncubationRules.growthCost(paid, target, birthCost);
        boolean debited = false;
        boolean inserted = false;
        try {
            // A charge of 0 skips the debit, so debited stays false and no refund can happen.
            if (charged > 0) {
                if (!store.debit(owner, charged)) {
                    return false;
                }
                debited = true;
            }
            // The identity is marked before the insert and is not reverted here if the insert
            // fails.
            markIdentity.run();
            inserted = insert.getAsBoolean();
            if (inserted) {
                store.recordPaid(target);
            }
            return inserted;
        } finally {
            // Refund the charge if the insertion failed or threw
            if (!inserted && debited) {
                store.refund(owner, charged);
            }
        }
    }

    /**
     * Callbacks for the owner's biomass balance and for recording how much of the calamity has
     * been paid for.
     */
    public interface Store {
        boolean debit(UUID owner, int amount);

        void refund(UUID owner, int amount);

        void recordPaid(int biomass);
    }
}
