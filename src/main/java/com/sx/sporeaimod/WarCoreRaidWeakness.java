/*
 * Tracks how long a condition has held without a break, and whether a decision tick falls inside
 * that streak and after the last invalidation. A sample more than 20 after the previous one, or
 * earlier than it, restarts the streak; an ineligible sample ends it.
 */
package com.sx.sporeaimod;

public final class WarCoreRaidWeakness {
    private long since = -1L;
    private long last = -1L;
    private long cancelledAt = -1L;

    public void sample(long now, boolean eligible) {
        if (now < 0L || !eligible) {
            invalidate(now);
            last = now;
            return;
        }
        if (since < 0L || now < last || now - last > 20L) {
            since = now;
        }
        last = now;
    }

    public void invalidate(long now) {
        since = -1L;
        cancelledAt = Math.max(cancelledAt, now);
    }

    /**
     * With eligible samples every 10 from 0 to 200 and no invalidation, duration 200 is ready at
     * now 200 for decision ticks 0 through 200.
     */
    public boolean ready(long now, long duration, long decisionTick) {
        return since >= 0L
                && now >= last
                && now - last <= 20L
                && now >= since
                && now - since >= duration
                && decisionTick >= since
                && decisionTick > cancelledAt
                && decisionTick <= now;
    }
}
