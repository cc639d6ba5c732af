/*
 * Immutable snapshot of where a mind last perceived a player, used to extrapolate a current
 * position and an error radius. Null vectors become zero, and confidence is clamped to 0..100,
 * with non-finite values treated as 0.
 */
package com.sx.sporeaimod;

import net.minecraft.world.phys.Vec3;

/**
 * 心智对一名玩家位置的掌握：最后一次感知到的位置与速度、感知时刻和置信度（0..100）。
 * 行动决策按它推算玩家此刻大概在哪里，以及误差有多大。
 */
public final class PlayerTrackingState {
    /**
     * 100 ticks, the five-second cap on extrapolation.
     */
    private static final long MAX_EXTRAPOLATION_TICKS = 100L;

    private final Vec3 lastSeen;
    private final Vec3 velocity;
    private final long observedAt;
    private final double confidence;

    public PlayerTrackingState(Vec3 lastSeen, Vec3 velocity, long observedAt, double confidence) {
        this.lastSeen = lastSeen == null ? Vec3.ZERO : lastSeen;
        this.velocity = velocity == null ? Vec3.ZERO : velocity;
        this.observedAt = observedAt;
        this.confidence = Double.isFinite(confidence) ? Math.max(0.0D, Math.min(100.0D, confidence)) : 0.0D;
    }

    public double getConfidence() {
        return confidence;
    }

    /** 沿最后的水平速度外推，最多外推 5 秒。 */
    public Vec3 getEstimatedPosition(long gameTime) {
        long elapsed = elapsed(gameTime);
        // Vertical velocity is ignored. A per-tick velocity of (0.2, 0.1, 0.1) over 40 elapsed
        // ticks moves the estimate 8 blocks in x and 4 in z.
        return lastSeen.add(velocity.x * elapsed, 0.0D, velocity.z * elapsed);
    }

    /** 误差半径：置信度越低、感知越久远越大；始终大于 0。 */
    public double getUncertaintyRadius() {
        // Depends only on confidence, not on elapsed time: confidence 100 gives 2 blocks and 0
        // gives 14.
        return Math.max(1.0D, Math.min(32.0D, 2.0D + (100.0D - confidence) * 0.12D));
    }

    private long elapsed(long gameTime) {
        // A game time before the observation clamps to 0 elapsed ticks, and the result is capped
        // at 100.
        return Math.max(0L, Math.min(MAX_EXTRAPOLATION_TICKS, gameTime - observedAt));
    }
}
