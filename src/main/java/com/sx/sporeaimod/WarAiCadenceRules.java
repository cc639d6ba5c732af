/*
 * Decides when a war strategy request for a mind may be sent. offer and mergePending coalesce
 * queued events into one PendingEvent per mind, keeping the highest-ranked trigger and the newest
 * facts, and ready tells when its dispatch tick has come. admissionNotBefore and eligible combine
 * the backoff, decision and billing due ticks. afterUnchanged, afterFailure and afterSuccess
 * maintain the backoff as exponential delays, and afterAdmission holds off building a costly
 * payload until the allowed tick. Every method is static and returns new values, so the caller
 * holds the pending event and the backoff state.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

/** Pure AI cadence, event coalescing and backoff decisions. */
public final class WarAiCadenceRules {
    private WarAiCadenceRules() {}

    /**
     * firstEventTick is the earliest event folded in, while newestFactsTick and latestTargetIds
     * come from the most recent one. The target list is copied and is never null.
     */
    public record PendingEvent(UUID campaignId, UUID mindId, WarStrategyTrigger trigger,
                               long firstEventTick, long newestFactsTick,
                               long dispatchAtTick, List<UUID> latestTargetIds) {
        public PendingEvent {
            latestTargetIds = latestTargetIds == null ? List.of() : List.copyOf(latestTargetIds);
        }

        /**
         * The rebuilt request is stamped with newestFactsTick as its enqueue tick.
         */
        public WarStrategyRequest request() {
            return new WarStrategyRequest(campaignId, mindId, trigger,
                    newestFactsTick, latestTargetIds);
        }
    }

    public record Backoff(int quietStreak, int failureStreak, long notBeforeTick) {
        public Backoff {
            quietStreak = Math.max(0, quietStreak);
            failureStreak = Math.max(0, failureStreak);
            notBeforeTick = Math.max(0L, notBeforeTick);
        }
    }

    public enum SuccessorAction { DROP, DEFER, DISPATCH }

    /** Latches the highest trigger but keeps the newest facts. */
    public static PendingEvent offer(PendingEvent existing, WarStrategyRequest newestFacts,
                                     long coalesceWindowTicks) {
        if (newestFacts == null) return existing;
        long window = Math.max(0L, coalesceWindowTicks);
        // Example: a request enqueued at 1,000 with a 40-tick window gets a dispatch tick of
        // 1,040.
        PendingEvent incoming = new PendingEvent(newestFacts.campaignId(), newestFacts.mindId(),
                newestFacts.trigger(), newestFacts.enqueuedAtTick(), newestFacts.enqueuedAtTick(),
                saturatedAdd(newestFacts.enqueuedAtTick(), window), newestFacts.targetIds());
        return mergePending(existing, incoming);
    }

    /**
     * Queues a request that cannot go out yet; the dispatch tick never falls before the request's
     * own enqueue tick.
     */
    public static PendingEvent deferUntil(WarStrategyRequest request, long notBeforeTick) {
        if (request == null) return null;
        return new PendingEvent(request.campaignId(), request.mindId(), request.trigger(),
                request.enqueuedAtTick(), request.enqueuedAtTick(),
                Math.max(request.enqueuedAtTick(), notBeforeTick), request.targetIds());
    }

    public static PendingEvent mergePending(PendingEvent existing, PendingEvent incoming) {
        if (existing == null) return incoming;
        if (incoming == null) return existing;
        // A pending event for another mind is simply replaced.
        if (!existing.mindId().equals(incoming.mindId())) return incoming;
        if (!existing.campaignId().equals(incoming.campaignId())) {
            // Same mind but another campaign: the existing event survives only when its trigger
            // outranks the incoming one.
            return existing.trigger().outranks(incoming.trigger()) ? existing : incoming;
        }
        boolean incomingOutranks = incoming.trigger().outranks(existing.trigger());
        WarStrategyTrigger highest = incomingOutranks
                ? incoming.trigger() : existing.trigger();
        // Ties on the facts tick go to the incoming event.
        PendingEvent newest = incoming.newestFactsTick() >= existing.newestFactsTick()
                ? incoming : existing;
        // A lower or equal incoming trigger keeps the earlier dispatch tick, so a stream of events
        // cannot keep pushing the dispatch back. Example: existing 500 and incoming 520 keep 500.
        long dispatchAt = incomingOutranks
                ? incoming.dispatchAtTick()
                : Math.min(existing.dispatchAtTick(), incoming.dispatchAtTick());
        return new PendingEvent(newest.campaignId(), newest.mindId(), highest,
                Math.min(existing.firstEventTick(), incoming.firstEventTick()),
                newest.newestFactsTick(), dispatchAt, newest.latestTargetIds());
    }

    public static boolean ready(PendingEvent pending, long nowTick) {
        return pending != null && nowTick >= pending.dispatchAtTick();
    }

    public static boolean immediate(WarStrategyTrigger trigger) {
        return trigger == WarStrategyTrigger.PLAYER_ORDER;
    }

    /**
     * Earliest tick at which admission may proceed: the latest of now, the backoff,
     * the decision due tick and the billing due tick. Player orders are never delayed.
     */
    public static long admissionNotBefore(long nowTick, Backoff backoff,
                                          long decisionDueTick, long billingDueTick,
                                          WarStrategyTrigger trigger) {
        long now = Math.max(0L, nowTick);
        // Player orders skip every delay.
        if (immediate(trigger)) return now;
        long backoffTick = backoff == null ? now : backoff.notBeforeTick();
        // Example: now 100, backoff 300, decision due 250 and billing due 0 give 300.
        return Math.max(now, Math.max(backoffTick, Math.max(decisionDueTick, billingDueTick)));
    }

    /** Runs the expensive assembly only once the not-before tick has been reached. */
    public static <T> Optional<T> afterAdmission(long nowTick, long notBeforeTick,
                                                 Supplier<T> expensiveAssembly) {
        // The supplier is not called before the tick, so no assembly cost is paid for a request
        // that must still wait; a null result also gives empty.
        if (nowTick < notBeforeTick || expensiveAssembly == null) return Optional.empty();
        return Optional.ofNullable(expensiveAssembly.get());
    }

    /** Rebuilds the request with the current tick and the latest target ids. */
    public static WarStrategyRequest refreshFacts(WarStrategyRequest request, long nowTick,
                                                  List<UUID> latestTargetIds) {
        if (request == null) return null;
        return new WarStrategyRequest(request.campaignId(), request.mindId(), request.trigger(),
                nowTick, latestTargetIds);
    }

    /**
     * Decides what to do with a successor request: drop it when its provider is no
     * longer current, dispatch it when every check passes, otherwise defer it.
     */
    public static SuccessorAction successorAction(boolean providerCurrent, boolean cadenceEligible,
                                                  boolean decisionDue, boolean billingAllowed,
                                                   WarStrategyTrigger trigger) {
        // A null trigger is dropped in the same way as a stale provider.
        if (!providerCurrent || trigger == null) return SuccessorAction.DROP;
        if (!cadenceEligible || !decisionDue || !billingAllowed) return SuccessorAction.DEFER;
        return SuccessorAction.DISPATCH;
    }

    public static Backoff clearBackoff() {
        return new Backoff(0, 0, 0L);
    }

    public static boolean eligible(Backoff state, long nowTick, WarStrategyTrigger trigger) {
        // A missing backoff state never blocks.
        return immediate(trigger) || state == null || nowTick >= state.notBeforeTick();
    }

    /** Exponential backoff while the campaign stays unchanged; resets the failure streak. */
    public static Backoff afterUnchanged(Backoff previous, long nowTick,
                                         long baseIntervalTicks, long maximumTicks) {
        Backoff safe = previous == null ? clearBackoff() : previous;
        // The first unchanged result uses exponent 1, so it already waits twice the base. Example:
        // base 100 and maximum 1,000 give delays of 200, 400, 800 and 1,000 for streaks 1, 2, 3
        // and 4.
        int streak = saturatingIncrement(safe.quietStreak());
        long delay = exponentialDelay(baseIntervalTicks, maximumTicks, streak);
        return new Backoff(streak, 0, saturatedAdd(nowTick, delay));
    }

    public static Backoff afterFailure(Backoff previous, long nowTick,
                                       long baseIntervalTicks, long maximumTicks) {
        Backoff safe = previous == null ? clearBackoff() : previous;
        // Unlike the quiet path, the exponent is the streak minus one, so the first failure waits
        // exactly the base interval; the quiet streak is reset.
        int streak = saturatingIncrement(safe.failureStreak());
        long delay = exponentialDelay(baseIntervalTicks, maximumTicks,
                Math.max(0, streak - 1));
        return new Backoff(0, streak, saturatedAdd(nowTick, delay));
    }

    /**
     * Any success clears both streaks and the not-before tick, whatever the previous state was.
     */
    public static Backoff afterSuccess(Backoff previous) {
        return clearBackoff();
    }

    /**
     * The base is at least 1 and the maximum at least the base. Doubling stops at the maximum, and
     * the half-maximum check switches to the maximum before a doubling could overflow.
     */
    static long exponentialDelay(long baseTicks, long maximumTicks, int exponent) {
        long base = Math.max(1L, baseTicks);
        long maximum = Math.max(base, maximumTicks);
        long delay = base;
        for (int i = 0; i < exponent && delay < maximum; i++) {
            delay = delay > maximum / 2L ? maximum : delay * 2L;
        }
        return Math.min(delay, maximum);
    }

    private static int saturatingIncrement(int value) {
        return value == Integer.MAX_VALUE ? value : value + 1;
    }

    /**
     * Positive overflow is held at Long.MAX_VALUE, and a negative sum is raised to zero.
     */
    private static long saturatedAdd(long left, long right) {
        if (right > 0L && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        return Math.max(0L, left + right);
    }
}
