/*
 * Keeps player orders in a caller-owned mutable list keyed by campaign id and Mind id. put
 * replaces any order with the same key and then trims the list to MAX_STORED_ORDERS. getLive
 * deletes an expired order when it is read. The drop and remove methods prune in place and return
 * how many entries they removed. Trimming and saving both sort with SAVE_ORDER, so they agree on
 * which orders come first. newStore supplies a growable list for these in-place edits.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/**
 * Store of player orders, holding at most one order per campaign and Mind.
 */
public final class WarPlayerOrderStoreRules {
    /** Upper bound on stored orders. */
    public static final int MAX_STORED_ORDERS = 256;

    private WarPlayerOrderStoreRules() {
    }

    /**
     * Linear scan that returns the first entry matching both ids and skips null entries; any null
     * argument yields null.
     */
    public static WarPlayerOrderRules.Order get(
            List<WarPlayerOrderRules.Order> store,
            java.util.UUID campaignId,
            java.util.UUID mindId) {
        if (store == null || campaignId == null || mindId == null) return null;
        for (WarPlayerOrderRules.Order candidate : store) {
            if (candidate != null
                    && campaignId.equals(candidate.campaignId())
                    && mindId.equals(candidate.mindId())) {
                return candidate;
            }
        }
        return null;
    }

    /** Read-path helper: an expired order is removed instead of being returned. */
    public static WarPlayerOrderRules.Order getLive(
            List<WarPlayerOrderRules.Order> store,
            java.util.UUID campaignId,
            java.util.UUID mindId,
            long nowTick,
            long lifetimeTicks) {
        // Expiry is checked only after a match is found, and the expired order is deleted by key,
        // so the next read finds nothing.
        WarPlayerOrderRules.Order order = get(store, campaignId, mindId);
        if (order == null) return null;
        if (WarPlayerOrderRules.isExpired(order, nowTick, lifetimeTicks)) {
            remove(store, campaignId, mindId);
            return null;
        }
        return order;
    }

    /**
     * Removing the old order first keeps at most one per key. The Order constructor guarantees
     * non-null ids, so the lambda can call equals on them. Adding can push the size past the cap,
     * which enforceGlobalCap then trims.
     */
    public static void put(List<WarPlayerOrderRules.Order> store, WarPlayerOrderRules.Order order) {
        if (store == null || order == null) return;
        store.removeIf(candidate -> candidate != null
                && order.campaignId().equals(candidate.campaignId())
                && order.mindId().equals(candidate.mindId()));
        store.add(order);
        enforceGlobalCap(store, MAX_STORED_ORDERS);
    }

    /**
     * Returns true only if at least one entry was removed.
     */
    public static boolean remove(
            List<WarPlayerOrderRules.Order> store,
            java.util.UUID campaignId,
            java.util.UUID mindId) {
        if (store == null || campaignId == null || mindId == null) return false;
        return store.removeIf(candidate -> candidate != null
                && campaignId.equals(candidate.campaignId())
                && mindId.equals(candidate.mindId()));
    }

    /**
     * facts is applied to every entry. A null entry is removed because isImpossible treats a null
     * order as impossible. Returns the count removed.
     */
    public static int dropImpossible(
            List<WarPlayerOrderRules.Order> store,
            Function<WarPlayerOrderRules.Order, WarPlayerOrderRules.TargetPossibility> facts) {
        if (store == null || store.isEmpty() || facts == null) return 0;
        int before = store.size();
        store.removeIf(order -> WarPlayerOrderRules.isImpossible(order, facts.apply(order)));
        return before - store.size();
    }

    /**
     * Unlike dropImpossible, null entries are kept here. The count is the size difference, e.g. 10
     * before and 7 after returns 3.
     */
    public static int dropForeignOrders(
            List<WarPlayerOrderRules.Order> store,
            Function<WarPlayerOrderRules.Order, WarCampaignRecord> campaigns) {
        if (store == null || store.isEmpty() || campaigns == null) return 0;
        int before = store.size();
        store.removeIf(order -> order != null
                && WarPlayerOrderRules.mindIsForeignToCampaign(order, campaigns.apply(order)));
        return before - store.size();
    }

    public static int removeMind(
            List<WarPlayerOrderRules.Order> store,
            java.util.UUID mindId) {
        if (store == null || mindId == null) return 0;
        int before = store.size();
        store.removeIf(candidate -> candidate != null && mindId.equals(candidate.mindId()));
        return before - store.size();
    }

    /**
     * Removes every order of the campaign across all Minds and returns the count.
     */
    public static int removeCampaign(
            List<WarPlayerOrderRules.Order> store,
            java.util.UUID campaignId) {
        if (store == null || campaignId == null) return 0;
        int before = store.size();
        store.removeIf(candidate -> candidate != null && campaignId.equals(candidate.campaignId()));
        return before - store.size();
    }

    /**
     * Trims the store to the cap, dropping the first orders in save order.
     */
    public static int enforceGlobalCap(List<WarPlayerOrderRules.Order> store, int cap) {
        if (store == null) return 0;
        // A zero or negative cap empties the store and reports 0.
        if (cap <= 0) {
            store.clear();
            return 0;
        }
        // A store already within the cap is left in its existing sequence and is not sorted.
        if (store.size() <= cap) return store.size();
        // Sorting reorders the caller's list, so removal from the front drops the lowest campaign
        // ids first, then the lowest Mind ids, then the oldest. With 258 orders and a cap of 256,
        // the first two in SAVE_ORDER are removed.
        store.sort(SAVE_ORDER);
        while (store.size() > cap) store.remove(0);
        return store.size();
    }

    /** Null-free copy in deterministic save order. */
    public static List<WarPlayerOrderRules.Order> sortForSave(List<WarPlayerOrderRules.Order> store) {
        // The input list is not modified; the result is unmodifiable.
        if (store == null || store.isEmpty()) return List.of();
        List<WarPlayerOrderRules.Order> sorted = new ArrayList<>(store);
        sorted.removeIf(candidate -> candidate == null);
        sorted.sort(SAVE_ORDER);
        return List.copyOf(sorted);
    }

    public static List<WarPlayerOrderRules.Order> newStore() {
        return new ArrayList<>(16);
    }

    /**
     * UUIDs compare by their natural ordering. Because put keeps one order per key, issuedAtTick
     * only breaks ties between entries with the same key.
     */
    private static final Comparator<WarPlayerOrderRules.Order> SAVE_ORDER = Comparator
            .comparing(WarPlayerOrderRules.Order::campaignId)
            .thenComparing(WarPlayerOrderRules.Order::mindId)
            .thenComparingLong(WarPlayerOrderRules.Order::issuedAtTick);
}
