package com.sx.sporeaimod;

/**
 * Tracks Sieger projectile shots: duplicate observations within a short grace window are ignored,
 * and a pending shot is only accepted if consumed soon enough while the tail is present.
 */
final class SiegerShotWindow {
    private static final long GRACE_TICKS = 6L, AUTHORIZATION_TICKS = 10L;
    private long last = Long.MIN_VALUE, pending = Long.MIN_VALUE;

    /** Returns true only for the first observation within the grace window. */
    boolean observe(long tick) {
        if (last != Long.MIN_VALUE && tick >= last && tick - last < GRACE_TICKS) return false;
        pending = tick; last = tick; return true;
    }

    /** Clears the pending shot and reports whether it is still valid at the given tick. */
    boolean consume(long tick, boolean tailPresent, boolean alive) {
        long shot = pending; pending = Long.MIN_VALUE;
        return tailPresent && alive && shot != Long.MIN_VALUE && tick >= shot && tick - shot <= AUTHORIZATION_TICKS;
    }
}
