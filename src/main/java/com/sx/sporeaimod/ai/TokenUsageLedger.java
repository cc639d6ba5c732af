/*
 * Keeps a bounded, session-scoped log of token usage per request, shared process-wide through
 * SERVER. Callers start a session, capture its generation number when a request begins and pass
 * that number back to record. Stopping or restarting bumps the generation, so results from older
 * requests are dropped. Entries are kept oldest first, and the oldest is evicted once capacity is
 * reached. summarize totals a snapshot with saturating sums and treats -1 as unknown, and all
 * instance methods lock on the ledger.
 */
package com.sx.sporeaimod.ai;

import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

public final class TokenUsageLedger {
    public static final int MAX_RECORDS = 256;
    public static final TokenUsageLedger SERVER = new TokenUsageLedger(MAX_RECORDS);

    public record Entry(long time, AIRequestRoute route, long input, long output,
                        long hit, long miss, UUID mindId) {}

    public record Summary(int requests, int completeRequests, long input, long output,
                          long cacheHit, long cacheInput) {
        public long total() { return add(input, output); }
    }

    private final int capacity;
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    /**
     * Incremented on every start and stop, so a captured value matches only the session that was
     * live when it was captured.
     */
    private long generation;
    private boolean active;

    public TokenUsageLedger(int capacity) {
        if (capacity < 1 || capacity > MAX_RECORDS) {
            throw new IllegalArgumentException("capacity");
        }
        this.capacity = capacity;
    }

    public synchronized long startSession() {
        entries.clear();
        active = true;
        return ++generation;
    }

    public synchronized void stopSession() {
        active = false;
        generation++;
        entries.clear();
    }

    public synchronized long captureSession() {
        // -1 marks "no session". The generation starts at 0 and only grows, so record rejects this
        // value.
        return active ? generation : -1L;
    }

    public synchronized void record(long session, long time, AIRequestRoute route,
                                    AIUsageLogger.UsageSnapshot usage) {
        record(session, time, route, usage, null);
    }

    public synchronized void record(long session, long time, AIRequestRoute route,
                                    AIUsageLogger.UsageSnapshot usage, UUID mindId) {
        // Drops the result if no session is active, if it came from an earlier session, or if the
        // usage or route is missing.
        if (!active || session != generation || usage == null || route == null) {
            return;
        }
        // At capacity the oldest entry is evicted first, so the deque never holds more than
        // capacity entries.
        if (entries.size() == capacity) {
            entries.removeFirst();
        }
        // Negative times clamp to 0. Any negative token count is stored as -1, meaning unknown.
        entries.addLast(new Entry(Math.max(0L, time), route,
            normalize(usage.promptTokens()), normalize(usage.completionTokens()),
            normalize(usage.cacheHitTokens()), normalize(usage.cacheMissTokens()), mindId));
    }

    public synchronized List<Entry> snapshot() {
        // An immutable copy, so callers can iterate over it outside the lock.
        return List.copyOf(entries);
    }

    public static Summary summarize(List<Entry> entries) {
        long input = 0;
        long output = 0;
        long hit = 0;
        long cacheInput = 0;
        int complete = 0;
        for (Entry entry : entries) {
            input = add(input, Math.max(0L, entry.input()));
            output = add(output, Math.max(0L, entry.output()));
            // Unknown values add 0 to the sums. A request counts as complete only when both its
            // input and output are known.
            if (entry.input() >= 0L && entry.output() >= 0L) {
                complete++;
            }
            // Only entries with known input and a hit no larger than that input feed the cache
            // totals. For example, input 100 with hit 40 adds 40 and 100, while a hit of -1 adds
            // nothing.
            if (entry.input() >= 0L && entry.hit() >= 0L && entry.hit() <= entry.input()) {
                hit = add(hit, entry.hit());
                cacheInput = add(cacheInput, entry.input());
            }
        }
        return new Summary(entries.size(), complete, input, output, hit, cacheInput);
    }

    private static long normalize(long value) {
        return value < 0L ? -1L : value;
    }

    /**
     * Saturates at Long.MAX_VALUE for non-negative operands. For example, MAX - 5 plus 10 gives
     * MAX instead of wrapping negative.
     */
    private static long add(long left, long right) {
        return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
    }
}
