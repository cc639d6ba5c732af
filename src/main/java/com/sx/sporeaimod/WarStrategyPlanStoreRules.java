package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Pure store-maintenance rules for the plan-adoption lifecycle.
 *
 * <p>Maintains a register of adopted plans ({@code List<WarStrategyPlan>}):
 * (campaign, mind) uniqueness on write, cleanup, cap enforcement,
 * by-(campaign, mind) lookup, and the deterministic save ordering.
 *
 * <p>Every method here is a function over the passed collection (or a new
 * snapshot list); no method reads or mutates any other state. Because
 * {@link #put} enforces the global cap on write, the register stays bounded.
 */
public final class WarStrategyPlanStoreRules {
    private WarStrategyPlanStoreRules() {
    }

    /**
     * The global plan cap {@link #put} enforces after every adoption.
     */
    public static final int MAX_STORED_PLANS = 512;

    /**
     * Returns the adopted plan for a (campaign, mind), or {@code null} when none
     * exists. A linear scan over the register.
     */
    public static WarStrategyPlan get(List<WarStrategyPlan> store, UUID campaignId, UUID mindId) {
        if (store == null || campaignId == null || mindId == null) {
            return null;
        }
        for (WarStrategyPlan plan : store) {
            if (plan != null && campaignId.equals(plan.campaignId()) && mindId.equals(plan.mindId())) {
                return plan;
            }
        }
        return null;
    }

    /**
     * Upserts a plan, enforcing (campaign, mind) uniqueness on write. Any prior
     * plan for the same mind in the same campaign is replaced, then the global
     * cap is re-enforced.
     *
     * @param store the live register (mutated in place; no-op on null)
     * @param plan  the plan to adopt (null ignored)
     */
    public static void put(List<WarStrategyPlan> store, WarStrategyPlan plan) {
        if (store == null || plan == null) {
            return;
        }
        // Upsert: drop any prior plan for the same mind in the same campaign.
        store.removeIf(other -> other != null
                && plan.campaignId().equals(other.campaignId())
                && plan.mindId().equals(other.mindId()));
        store.add(plan);
        enforceGlobalCap(store, MAX_STORED_PLANS);
    }

    /**
     * Removes one (campaign, mind) plan.
     *
     * @return {@code true} when a plan was removed
     */
    public static boolean remove(List<WarStrategyPlan> store, UUID campaignId, UUID mindId) {
        if (store == null || campaignId == null || mindId == null) {
            return false;
        }
        return store.removeIf(plan -> plan != null
                && campaignId.equals(plan.campaignId())
                && mindId.equals(plan.mindId()));
    }

    /**
     * Removes every plan belonging to a campaign, keyed by
     * {@link WarStrategyPlan#campaignId()}.
     *
     * @return how many plans were removed
     */
    public static int removeCampaign(List<WarStrategyPlan> store, UUID campaignId) {
        if (store == null || campaignId == null) {
            return 0;
        }
        int before = store.size();
        store.removeIf(plan -> plan != null && campaignId.equals(plan.campaignId()));
        return before - store.size();
    }

    /**
     * Removes every plan bound to a mind. Plans for other minds are untouched.
     *
     * @return how many plans were removed
     */
    public static int removeMind(List<WarStrategyPlan> store, UUID mindId) {
        if (store == null || mindId == null) {
            return 0;
        }
        int before = store.size();
        store.removeIf(plan -> plan != null && mindId.equals(plan.mindId()));
        return before - store.size();
    }

    /**
     * Bounds one campaign's plans to {@code cap}: when the campaign holds more
     * than {@code cap}, evicts the plans that come first in {@link #SAVE_ORDER}
     * until it does. Other campaigns' plans are untouched. A non-positive cap
     * clears the campaign.
     *
     * @param store      the live register (mutated in place; no-op on null)
     * @param campaignId the campaign to enforce the cap on
     * @param cap        the per-campaign plan cap
     * @return the surviving store size
     */
    public static int enforceCap(List<WarStrategyPlan> store, UUID campaignId, int cap) {
        if (store == null || campaignId == null) {
            return 0;
        }
        if (cap <= 0) {
            return store.size() - removeCampaign(store, campaignId);
        }
        List<WarStrategyPlan> campaignPlans = new ArrayList<>();
        for (WarStrategyPlan plan : store) {
            if (plan != null && campaignId.equals(plan.campaignId())) {
                campaignPlans.add(plan);
            }
        }
        if (campaignPlans.size() <= cap) {
            return store.size();
        }
        campaignPlans.sort(SAVE_ORDER);
        int toDrop = campaignPlans.size() - cap;
        for (int i = 0; i < toDrop; i++) {
            store.remove(campaignPlans.get(i));
        }
        return store.size();
    }

    /**
     * Bounds the whole register to {@code cap} total plans: when the store holds
     * more than {@code cap}, sorts it by {@link #SAVE_ORDER} and evicts from the
     * front until it does. A non-positive cap clears the store.
     *
     * @param store the live register (mutated in place; no-op on null)
     * @param cap   the global plan cap
     * @return the surviving store size
     */
    public static int enforceGlobalCap(List<WarStrategyPlan> store, int cap) {
        if (store == null) {
            return 0;
        }
        if (cap <= 0) {
            store.clear();
            return 0;
        }
        if (store.size() <= cap) {
            return store.size();
        }
        store.sort(SAVE_ORDER);
        while (store.size() > cap) {
            // Index 0 is the first plan in save order.
            store.remove(0);
        }
        return store.size();
    }

    /**
     * A deterministically ordered, immutable snapshot of the register for saving,
     * with null entries dropped and sorted by (campaign, mind, decidedAtTick).
     */
    public static List<WarStrategyPlan> sortForSave(List<WarStrategyPlan> store) {
        if (store == null || store.isEmpty()) {
            return List.of();
        }
        List<WarStrategyPlan> sorted = new ArrayList<>(store);
        sorted.removeIf(plan -> plan == null);
        sorted.sort(SAVE_ORDER);
        return List.copyOf(sorted);
    }

    /** Save/eviction ordering — campaign, then mind, then decidedAtTick. */
    private static final Comparator<WarStrategyPlan> SAVE_ORDER =
            Comparator.comparing(WarStrategyPlan::campaignId)
                    .thenComparing(WarStrategyPlan::mindId)
                    .thenComparingLong(WarStrategyPlan::decidedAtTick);

    /** Allocates a fresh, empty register. */
    public static List<WarStrategyPlan> newStore() {
        return new ArrayList<>(32);
    }
}
