package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Pure request bookkeeping for provider-backed war-strategy cycles.
 *
 * The queue is the pending-request set and the key list is the in-flight set.
 * A drained batch keeps the same deterministic order as the queue.
 */
public final class WarStrategySchedulerRules {

    /** Upper bound on pending requests. */
    public static final int MAX_QUEUED_REQUESTS = 64;

    private WarStrategySchedulerRules() {}

    /**
     * The queue holds at most one request per mind. A new request replaces the
     * mind's queued one unless the queued trigger outranks it.
     */
    public static boolean enqueue(List<WarStrategyRequest> queue, WarStrategyRequest request) {
        return enqueue(queue, request, List.of());
    }

    public static boolean enqueue(
            List<WarStrategyRequest> queue,
            WarStrategyRequest request,
            List<WarStrategyRequestKey> inFlight
    ) {
        if (queue == null || request == null) return false;
        request.key(); // Fail fast before mutating the central queue.
        WarStrategyRequest existing = findForMind(queue, request.mindId());
        if (existing == null) {
            queue.add(request);
            sortQueue(queue);
            enforceQueueCap(queue, MAX_QUEUED_REQUESTS);
            return true;
        }
        if (existing.trigger().outranks(request.trigger())) {
            return false;
        }
        queue.remove(existing);
        queue.add(request);
        sortQueue(queue);
        return true;
    }

    /** Returns a deterministic snapshot and leaves the queue free for new same-mind requests. */
    public static List<WarStrategyRequest> drain(List<WarStrategyRequest> queue) {
        if (queue == null || queue.isEmpty()) return List.of();
        sortQueue(queue);
        List<WarStrategyRequest> drained = List.copyOf(queue);
        queue.clear();
        return drained;
    }

    /**
     * Moves a queued request into the in-flight set. Returns false when the
     * request is absent or its mind already has a dispatched request.
     */
    public static boolean beginDispatch(
            List<WarStrategyRequest> queue,
            List<WarStrategyRequestKey> inFlight,
            WarStrategyRequest request
    ) {
        if (queue == null || inFlight == null || request == null || request.key() == null) return false;
        WarStrategyRequest queued = find(queue, request.key());
        if (queued == null || hasMind(inFlight, request.mindId())) return false;
        queue.remove(queued);
        inFlight.add(request.key());
        return true;
    }

    /**
     * Enforces the queue's hard ceiling. Overflow is shed from the front of the
     * sorted queue, so an event cascade can never grow the queue without bound.
     */
    public static int enforceQueueCap(List<WarStrategyRequest> queue, int cap) {
        if (queue == null) return 0;
        if (cap <= 0) {
            queue.clear();
            return 0;
        }
        if (queue.size() <= cap) return queue.size();
        sortQueue(queue);
        while (queue.size() > cap) {
            queue.remove(0);
        }
        return queue.size();
    }

    /** Autonomous reconsideration is due when there is no plan or the last plan has expired. */
    public static boolean autonomousReconsiderationDue(
            WarStrategyPlan lastPlan,
            long nowTick,
            long minimumIntervalTicks
    ) {
        if (lastPlan == null) return true;
        return WarStrategyPlanRules.isExpired(lastPlan, nowTick, minimumIntervalTicks);
    }

    /** Critical war facts are immediate even within a validated plan's operating interval. */
    public static boolean triggerBypassesInterval(WarStrategyTrigger trigger) {
        return trigger != null && trigger.isCritical();
    }

    /** Combines a request's cadence with the lower-level plan expiry policy. */
    public static boolean requestIsDue(
            WarStrategyRequest request,
            WarStrategyPlan lastPlan,
            long nowTick,
            long minimumIntervalTicks
    ) {
        if (request == null) return false;
        if (triggerBypassesInterval(request.trigger())) return true;
        return autonomousReconsiderationDue(
                lastPlan, nowTick, minimumIntervalTicks);
    }

    private static WarStrategyRequest find(List<WarStrategyRequest> queue, WarStrategyRequestKey key) {
        for (WarStrategyRequest candidate : queue) {
            if (candidate != null && candidate.key().equals(key)) return candidate;
        }
        return null;
    }

    private static WarStrategyRequest findForMind(List<WarStrategyRequest> queue, UUID mindId) {
        if (queue == null || mindId == null) return null;
        for (WarStrategyRequest candidate : queue) {
            if (candidate != null && mindId.equals(candidate.mindId())) return candidate;
        }
        return null;
    }

    private static boolean hasMind(List<WarStrategyRequestKey> inFlight, UUID mindId) {
        if (inFlight == null || mindId == null) return false;
        for (WarStrategyRequestKey key : inFlight) {
            if (key != null && mindId.equals(key.mindId())) return true;
        }
        return false;
    }

    /** A mind may have at most one dispatched request, no matter which trigger won it. */
    public static boolean hasMindInFlight(List<WarStrategyRequestKey> inFlight, UUID mindId) {
        return hasMind(inFlight, mindId);
    }

    private static void sortQueue(List<WarStrategyRequest> queue) {
        queue.sort(QUEUE_ORDER);
    }

    private static final Comparator<WarStrategyRequest> QUEUE_ORDER =
            Comparator.comparing((WarStrategyRequest request) -> request.campaignId())
                    .thenComparing(request -> request.mindId())
                    .thenComparingLong(WarStrategyRequest::enqueuedAtTick);

    public static List<WarStrategyRequest> newQueue() {
        return new ArrayList<>(16);
    }

    /** Drops every pending request for a campaign that has finished. */
    public static int removeCampaign(List<WarStrategyRequest> queue, UUID campaignId) {
        if (queue == null || campaignId == null) return 0;
        int before = queue.size();
        queue.removeIf(request -> request != null && campaignId.equals(request.campaignId()));
        return before - queue.size();
    }

    /** Forgets in-flight keys belonging to a finished campaign. */
    public static int removeCampaignKeys(List<WarStrategyRequestKey> inFlight, UUID campaignId) {
        if (inFlight == null || campaignId == null) return 0;
        int before = inFlight.size();
        inFlight.removeIf(key -> key != null && campaignId.equals(key.campaignId()));
        return before - inFlight.size();
    }

    public static boolean isInFlight(List<WarStrategyRequestKey> inFlight, WarStrategyRequestKey key) {
        return inFlight != null && key != null && inFlight.contains(key);
    }

    /** Completion removes only the exact request identity that finished. */
    public static boolean complete(List<WarStrategyRequestKey> inFlight, WarStrategyRequestKey key) {
        if (inFlight == null || key == null) return false;
        return inFlight.remove(key);
    }

    /**
     * Releases the finished in-flight slot and claims the mind's queued
     * successor in the same step, so no other request can take the slot in
     * between.
     */
    public static WarStrategyRequest releaseAndClaimSuccessor(
            List<WarStrategyRequest> queue,
            List<WarStrategyRequestKey> inFlight,
            WarStrategyRequestKey key
    ) {
        if (!complete(inFlight, key)) return null;
        WarStrategyRequest successor = findForMind(queue, key.mindId());
        if (successor == null) return null;
        queue.remove(successor);
        inFlight.add(successor.key());
        return successor;
    }

    /**
     * Claims a successor once the mind's slot has already been vacated. Unlike
     * {@link #releaseAndClaimSuccessor}, this releases nothing and does nothing
     * while the mind still has a request in flight.
     */
    public static WarStrategyRequest claimSuccessorAfterClearedSlot(
            List<WarStrategyRequest> queue,
            List<WarStrategyRequestKey> inFlight,
            UUID mindId
    ) {
        if (queue == null || inFlight == null || mindId == null || hasMind(inFlight, mindId)) {
            return null;
        }
        WarStrategyRequest successor = findForMind(queue, mindId);
        if (successor == null) return null;
        queue.remove(successor);
        inFlight.add(successor.key());
        return successor;
    }

    /** Removes and returns the single waiting request for a mind, if any. */
    public static WarStrategyRequest takeQueuedForMind(
            List<WarStrategyRequest> queue,
            UUID mindId
    ) {
        WarStrategyRequest successor = findForMind(queue, mindId);
        if (successor != null) queue.remove(successor);
        return successor;
    }
    

}
