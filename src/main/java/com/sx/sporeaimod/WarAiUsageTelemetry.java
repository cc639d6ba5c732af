/*
 * Counts warfare AI request outcomes and token usage per mind, campaign and trigger in one
 * process-wide map. recordAdmission only returns an Admission that carries its key, its token
 * estimate and the current generation. Nothing is counted until recordCompletion or recordRefusal
 * closes that admission; the first close merges a one-request delta into the aggregate for its
 * key. recordSuppression merges a refusal that has no admission, and snapshot returns an immutable
 * copy of a key's totals. clearAll empties the map and advances the generation, so admissions
 * still open at that moment are closed later without being counted. The map and the generation are
 * guarded by the class monitor, and each Admission guards its own fields.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIUsageLogger;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/// In-memory usage counters for warfare AI requests, keyed by the
/// (mind, campaign, trigger) tuple. clearAll discards them again.
public final class WarAiUsageTelemetry {
    /**
     * Insertion order decides which key is evicted first once MAX_TRACKED_KEYS is reached; merging
     * into an existing key does not move it in that order.
     */
    private static final Map<Key, MutableSnapshot> CLOSED_SNAPSHOTS =
        new LinkedHashMap<>();
    /**
     * Upper bound on keys held in CLOSED_SNAPSHOTS; adding a 513th key first evicts the oldest
     * one.
     */
    static final int MAX_TRACKED_KEYS = 512;
    /// Bumped by clearAll so admissions made before a clear are not merged.
    private static long generation;

    private WarAiUsageTelemetry() {
    }

    /// Causes for warfare AI work which produced no accepted decision.
    public enum RefusalReason {
        PROVIDER_FAILURE,
        CAMPAIGN_CHANGED,
        FACTS_UNAVAILABLE,
        PERSONALITY_CHANGED,
        DECISION_FACTS_CHANGED,
        RESPONSE_REJECTED,
        BUDGET_EXHAUSTED,
        UNCHANGED
    }

    /**
     * Records with equal components land in the same aggregate; key() never builds one with a null
     * component.
     */
    private record Key(UUID mindId, UUID campaignId, WarStrategyTrigger trigger) {
    }

    /// Identity and input token estimate of one admitted request. It can be
    /// closed only once.
    public static final class Admission {
        private final Key key;
        private long estimatedInputTokens;
        /**
         * Generation current at admission; close compares it with the current one to drop requests
         * that straddle a clearAll.
         */
        private final long generation;
        /**
         * Limits updateEstimate to a single replacement.
         */
        private boolean estimateUpdated;
        /**
         * Set once by claimTerminal and never reset, so an admission is closed at most once.
         */
        private boolean terminal;

        private Admission(Key key, long estimatedInputTokens, long generation) {
            this.key = key;
            this.estimatedInputTokens = estimatedInputTokens;
            this.generation = generation;
        }

        public synchronized boolean terminal() {
            return terminal;
        }

        /**
         * Refused once the admission is closed, so the estimate that close reads cannot change
         * afterwards; a negative estimate becomes zero.
         */
        private synchronized boolean updateEstimate(long estimate) {
            if (terminal || estimateUpdated) {
                return false;
            }
            estimatedInputTokens = Math.max(0L, estimate);
            estimateUpdated = true;
            return true;
        }

        /**
         * The check and the set run under the admission's monitor, so of two concurrent closes
         * exactly one gets true.
         */
        private synchronized boolean claimTerminal() {
            if (terminal) {
                return false;
            }
            terminal = true;
            return true;
        }

        private synchronized long estimatedInputTokens() {
            return estimatedInputTokens;
        }
    }

    /**
     * Totals for one key. refusedRequests includes suppressions, which are never admitted, so
     * admittedRequests can be smaller than completed plus refused: one completion and one
     * suppression give admitted 1, completed 1, refused 1.
     */
    public record Snapshot(
        long admittedRequests,
        long completedRequests,
        long refusedRequests,
        long deterministicFallbacks,
        long estimatedInputTokens,
        long reconciledInputTokens,
        long actualInputTokens,
        long actualOutputTokens,
        long cachedInputTokens,
        long cacheMissInputTokens,
        Map<RefusalReason, Long> refusalReasons
    ) {
        private static Snapshot empty() {
            return new Snapshot(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                Map.of());
        }
    }

    /**
     * Counts nothing. It returns null when any key part is null, and later calls given a null
     * admission do nothing and return false; a negative estimate is clamped to zero.
     */
    public static synchronized Admission recordAdmission(
        UUID mindId,
        UUID campaignId,
        WarStrategyTrigger trigger,
        long estimatedInputTokens
    ) {
        Key key = key(mindId, campaignId, trigger);
        if (key == null) {
            return null;
        }
        return new Admission(key, Math.max(0L, estimatedInputTokens), generation);
    }

    /// Replaces the admission's input token estimate once, as long as it is
    /// not yet closed. Returns whether the estimate was replaced.
    public static boolean updateAdmissionEstimate(
        Admission admission,
        long estimatedInputTokens
    ) {
        return admission != null
            && admission.updateEstimate(estimatedInputTokens);
    }

    /// Returns true only for the first terminal report of an admitted request.
    public static boolean recordCompletion(
        Admission admission,
        AIUsageLogger.UsageSnapshot usage
    ) {
        return close(admission, usage, null, false, true);
    }

    /// Returns true only for the first terminal report of an admitted request,
    /// so a refusal cannot be counted twice.
    public static boolean recordRefusal(
        Admission admission,
        AIUsageLogger.UsageSnapshot usage,
        RefusalReason reason,
        boolean deterministicFallback
    ) {
        // A missing reason is counted as RESPONSE_REJECTED so the refusal still appears in the
        // per-reason map.
        RefusalReason safeReason = reason == null
            ? RefusalReason.RESPONSE_REJECTED
            : reason;
        return close(admission, usage, safeReason,
            deterministicFallback, false);
    }

    /// Records a refusal for a request that was never admitted.
    public static synchronized boolean recordSuppression(
        UUID mindId,
        UUID campaignId,
        WarStrategyTrigger trigger,
        RefusalReason reason
    ) {
        Key key = key(mindId, campaignId, trigger);
        if (key == null || reason == null) {
            return false;
        }
        // Adds one refused request and one count for the reason, without touching the admitted or
        // token counters.
        mergeClosed(key, MutableSnapshot.suppressed(reason));
        return true;
    }

    public static synchronized Snapshot snapshot(
        UUID mindId,
        UUID campaignId,
        WarStrategyTrigger trigger
    ) {
        // key() returns null for any null argument, and a lookup with null finds nothing, so such
        // calls get an all-zero snapshot.
        MutableSnapshot snapshot = CLOSED_SNAPSHOTS.get(
            key(mindId, campaignId, trigger));
        return snapshot == null ? Snapshot.empty() : snapshot.freeze();
    }

    /**
     * Exposes the map size within the package, for example to check the eviction cap.
     */
    static synchronized int retainedKeyCount() {
        return CLOSED_SNAPSHOTS.size();
    }

    /// Drops all counters and invalidates admissions made before this call.
    public static synchronized void clearAll() {
        CLOSED_SNAPSHOTS.clear();
        // Wraps from Long.MAX_VALUE back to 0 instead of overflowing to a negative value.
        generation = generation == Long.MAX_VALUE ? 0L : generation + 1L;
    }

    private static boolean close(
        Admission admission,
        AIUsageLogger.UsageSnapshot usage,
        RefusalReason refusalReason,
        boolean deterministicFallback,
        boolean completed
    ) {
        // Claiming first means only one caller builds and merges a delta. Because updateEstimate
        // is refused from here on, the estimate read below is final.
        if (admission == null || !admission.claimTerminal()) {
            return false;
        }
        AIUsageLogger.UsageSnapshot safeUsage = usage == null
            ? AIUsageLogger.UsageSnapshot.unknown()
            : usage;
        // The delta is built outside the class lock; only the generation check and the merge need
        // the lock.
        MutableSnapshot delta = MutableSnapshot.closed(admission.estimatedInputTokens(),
            safeUsage, refusalReason, deterministicFallback, completed);
        synchronized (WarAiUsageTelemetry.class) {
            // An admission issued before the latest clearAll is still closed and reports true, but
            // its counts are dropped so that the cleared map does not regain old data.
            if (admission.generation != generation) {
                return true;
            }
            mergeClosed(admission.key, delta);
        }
        return true;
    }

    /**
     * The caller holds the class lock. For a new key the delta object itself becomes the stored
     * aggregate, and later deltas are added into it.
     */
    private static void mergeClosed(Key key, MutableSnapshot delta) {
        MutableSnapshot aggregate = CLOSED_SNAPSHOTS.get(key);
        if (aggregate == null) {
            // evict the oldest keys once the cap is reached
            while (CLOSED_SNAPSHOTS.size() >= MAX_TRACKED_KEYS) {
                // The first key in iteration order is the earliest inserted one. The loop stops at
                // 511 entries, so the put below brings the map back to 512.
                CLOSED_SNAPSHOTS.remove(CLOSED_SNAPSHOTS.keySet().iterator()
                    .next());
            }
            CLOSED_SNAPSHOTS.put(key, delta);
        } else {
            aggregate.merge(delta);
        }
    }

    private static Key key(
        UUID mindId,
        UUID campaignId,
        WarStrategyTrigger trigger
    ) {
        return mindId == null || campaignId == null || trigger == null
            ? null : new Key(mindId, campaignId, trigger);
    }

    /**
     * Saturating addition: a positive sum that would overflow stays at Long.MAX_VALUE, so
     * add(Long.MAX_VALUE - 2, 5) gives Long.MAX_VALUE. It is also used to merge the per-reason
     * counts.
     */
    private static long add(long left, long right) {
        return right > 0L && left > Long.MAX_VALUE - right
            ? Long.MAX_VALUE
            : left + right;
    }

    /**
     * Mutable form of Snapshot, used both as a one-request delta and as a key's running aggregate;
     * once stored in the map it is read and changed only under the class lock.
     */
    private static final class MutableSnapshot {
        private long admittedRequests;
        private long completedRequests;
        private long refusedRequests;
        private long deterministicFallbacks;
        private long estimatedInputTokens;
        private long reconciledInputTokens;
        private long actualInputTokens;
        private long actualOutputTokens;
        private long cachedInputTokens;
        private long cacheMissInputTokens;
        private final EnumMap<RefusalReason, Long> refusalReasons =
            new EnumMap<>(RefusalReason.class);

        /**
         * Delta for one closed admission: admitted is 1, and exactly one of completed or refused
         * is 1.
         */
        private static MutableSnapshot closed(
            long estimate,
            AIUsageLogger.UsageSnapshot usage,
            RefusalReason refusalReason,
            boolean deterministicFallback,
            boolean completed
        ) {
            MutableSnapshot snapshot = new MutableSnapshot();
            snapshot.admittedRequests = 1L;
            snapshot.completedRequests = completed ? 1L : 0L;
            snapshot.refusedRequests = completed ? 0L : 1L;
            snapshot.deterministicFallbacks = deterministicFallback ? 1L : 0L;
            snapshot.estimatedInputTokens = estimate;
            // Derived by the usage snapshot from the admission's final estimate.
            snapshot.reconciledInputTokens =
                usage.reconciledInputTokens(estimate);
            // Negative reported counts are recorded as zero through known.
            snapshot.actualInputTokens = known(usage.promptTokens());
            snapshot.actualOutputTokens = known(usage.completionTokens());
            snapshot.cachedInputTokens = known(usage.cacheHitTokens());
            snapshot.cacheMissInputTokens = known(usage.cacheMissTokens());
            if (refusalReason != null) {
                snapshot.refusalReasons.put(refusalReason, 1L);
            }
            return snapshot;
        }

        /**
         * A suppression counts as refused but not as admitted, and it carries no tokens.
         */
        private static MutableSnapshot suppressed(RefusalReason refusalReason) {
            MutableSnapshot snapshot = new MutableSnapshot();
            snapshot.refusedRequests = 1L;
            snapshot.refusalReasons.put(refusalReason, 1L);
            return snapshot;
        }

        private void merge(MutableSnapshot other) {
            admittedRequests = add(admittedRequests, other.admittedRequests);
            completedRequests = add(completedRequests, other.completedRequests);
            refusedRequests = add(refusedRequests, other.refusedRequests);
            deterministicFallbacks = add(deterministicFallbacks,
                other.deterministicFallbacks);
            estimatedInputTokens = add(estimatedInputTokens,
                other.estimatedInputTokens);
            reconciledInputTokens = add(reconciledInputTokens,
                other.reconciledInputTokens);
            actualInputTokens = add(actualInputTokens, other.actualInputTokens);
            actualOutputTokens = add(actualOutputTokens,
                other.actualOutputTokens);
            cachedInputTokens = add(cachedInputTokens, other.cachedInputTokens);
            cacheMissInputTokens = add(cacheMissInputTokens,
                other.cacheMissInputTokens);
            // Per-reason counts are added with the same saturating add, and reasons not yet
            // present are inserted.
            other.refusalReasons.forEach((reason, count) ->
                refusalReasons.merge(reason, count, WarAiUsageTelemetry::add));
        }

        /**
         * Copies the reason map into a new EnumMap and wraps it unmodifiable, so the returned
         * Snapshot does not change when later requests merge into this aggregate.
         */
        private Snapshot freeze() {
            return new Snapshot(admittedRequests, completedRequests,
                refusedRequests, deterministicFallbacks, estimatedInputTokens,
                reconciledInputTokens, actualInputTokens, actualOutputTokens,
                cachedInputTokens, cacheMissInputTokens,
                Collections.unmodifiableMap(new EnumMap<>(refusalReasons)));
        }

        private static long known(long value) {
            return Math.max(0L, value);
        }
    }
}
