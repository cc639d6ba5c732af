/*
 * Holds the pure rules for granting nutrients when one mind's unit kills another's. eligible folds
 * all preconditions into one flag. claim pays a reward at most once per victim, bounded by a
 * per-window cap counted in windowData and by the killer's headroom below Integer.MAX_VALUE, and
 * then writes the flag and window counters back.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class MindConflictAbsorptionRules {
    private static final String CONSUMED = "spore_ai_conflict_absorbed";
    private static final String START = "ConflictAbsorptionStart";
    private static final String USED = "ConflictAbsorptionUsed";

    private MindConflictAbsorptionRules() {
    }

    /**
     * True only if the event stands, both are units, the killer mind is known, live and
     * unarchived, the ids differ, and the relation is CONFLICT.
     */
    public static boolean eligible(UUID killerMind, UUID victimMind, MindRelationState relation,
                                   boolean attackerIsMindUnit, boolean victimIsMindUnit,
                                   boolean killerKnown, boolean killerArchived, boolean killerPermanentlyDead,
                                   boolean eventCanceled) {
        return !eventCanceled && attackerIsMindUnit && victimIsMindUnit && killerKnown
                && !killerArchived && !killerPermanentlyDead && killerMind != null
                && victimMind != null && !killerMind.equals(victimMind)
                && relation == MindRelationState.CONFLICT;
    }

    public static int claim(CompoundTag victimData, CompoundTag windowData, boolean eligible,
                            long now, int reward, int perWindowCap, int windowSeconds,
                            int killerCurrentNutrients) {
        if (!eligible || victimData == null || windowData == null
                || reward <= 0 || perWindowCap <= 0 || windowSeconds <= 0
                || victimData.getBoolean(CONSUMED)) {
            // On this early return neither tag is touched.
            return 0;
        }

        // Negative times are clamped to zero.
        long safeNow = Math.max(0L, now);
        long windowStart = Math.max(0L, windowData.getLong(START));
        long used = Math.max(0L, windowData.getInt(USED));
        // Seconds become ticks in long arithmetic, so a large windowSeconds cannot overflow.
        long duration = windowSeconds * 20L;
        // Example: windowSeconds 60 gives 1200 ticks; with start 1000, now 2200 opens a new
        // window. If now is before start, the current window is kept.
        if (!windowData.contains(START) || safeNow >= windowStart && safeNow - windowStart >= duration) {
            windowStart = safeNow;
            used = 0L;
        }

        long availableByCap = Math.max(0L, perWindowCap - used);
        long availableByStorage = Math.max(0L, (long) Integer.MAX_VALUE - killerCurrentNutrients);
        // Example: reward 10, cap 25 and used 20 grant 5; a killer holding MAX_VALUE minus 3
        // nutrients would get 3.
        int granted = (int) Math.min(reward, Math.min(availableByCap, availableByStorage));

        // The victim is marked consumed even when nothing is granted, so a capped kill cannot be
        // claimed again later.
        victimData.putBoolean(CONSUMED, true);
        windowData.putLong(START, windowStart);
        windowData.putInt(USED, (int) Math.min(Integer.MAX_VALUE, used + granted));
        return granted;
    }
}
