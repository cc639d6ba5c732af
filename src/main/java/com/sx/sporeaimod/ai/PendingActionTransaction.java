/*
 * Immutable pending request; touch returns a copy with a fresh last-activity tick and keeps the
 * creation tick.
 */
package com.sx.sporeaimod.ai;

/** Pending multi-turn action request, timestamped in game ticks. */
public record PendingActionTransaction(AIActionCapability capability, PendingActionStage stage,
        long createdTick, long lastTouchedTick) {
    public static final long DEFAULT_TIMEOUT_TICKS = 1200L;

    public static PendingActionTransaction start(AIActionCapability capability, PendingActionStage stage, long now) {
        return new PendingActionTransaction(capability, stage, now, now);
    }

    public PendingActionTransaction touch(long now) {
        return new PendingActionTransaction(capability, stage, createdTick, now);
    }

    public boolean isExpired(long now) {
        // A clock earlier than the last touch counts as expired; with last touch 1000, tick 2200
        // is still live and 2201 is expired.
        return now < lastTouchedTick || now - lastTouchedTick > DEFAULT_TIMEOUT_TICKS;
    }
}
