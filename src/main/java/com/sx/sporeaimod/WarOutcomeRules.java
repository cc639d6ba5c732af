/*
 * Chooses a theater outcome from Facts in a fixed priority order: permanent death, negotiated
 * truce, territorial hold, exhaustion, stalemate, and CONTINUE otherwise. Facts clamps shares to
 * the range 0 to 1, maps non-finite shares to 0, and raises exhaustion and now to at least 0.
 * Tuning minutes become ticks at 20 per second.
 */
package com.sx.sporeaimod;

/**
 * Pure outcome thresholds for one war theater.
 */
public final class WarOutcomeRules {
    public static final int EXHAUSTION_SURRENDER_THRESHOLD = 100;

    private WarOutcomeRules() {
    }

    public enum Outcome {
        CONTINUE,
        TERRITORIAL_SURRENDER,
        EXHAUSTION_SURRENDER,
        NEGOTIATED_TRUCE,
        STALEMATE_TRUCE,
        DECISIVE_VICTORY
    }

    public record Facts(
            boolean firstPermanentlyDead,
            boolean secondPermanentlyDead,
            double firstSuppliedShare,
            double secondSuppliedShare,
            long firstTerritorialHoldSince,
            long secondTerritorialHoldSince,
            int firstExhaustion,
            int secondExhaustion,
            boolean truceNegotiated,
            long lastProgressTick,
            long now
    ) {
        public Facts {
            firstSuppliedShare = clamp01(firstSuppliedShare);
            secondSuppliedShare = clamp01(secondSuppliedShare);
            firstExhaustion = Math.max(0, firstExhaustion);
            secondExhaustion = Math.max(0, secondExhaustion);
            now = Math.max(0L, now);
        }
    }

    public static Outcome outcome(Facts facts, WarTheaterConfig.Tuning tuning) {
        if (facts == null || tuning == null) {
            return Outcome.CONTINUE;
        }
        // A permanent death decides the war before any other fact is checked.
        if (facts.firstPermanentlyDead() || facts.secondPermanentlyDead()) {
            return Outcome.DECISIVE_VICTORY;
        }
        if (facts.truceNegotiated()) {
            return Outcome.NEGOTIATED_TRUCE;
        }
        // For example, 10 minutes become 12000 ticks.
        long holdTicks = tuning.territorialVictoryHoldMinutes() * 60L * 20L;
        if (holds(facts.firstSuppliedShare(), facts.firstTerritorialHoldSince(), facts.now(),
                tuning.territorialVictoryShare(), holdTicks)
                || holds(facts.secondSuppliedShare(), facts.secondTerritorialHoldSince(), facts.now(),
                        tuning.territorialVictoryShare(), holdTicks)) {
            return Outcome.TERRITORIAL_SURRENDER;
        }
        if (facts.firstExhaustion() >= EXHAUSTION_SURRENDER_THRESHOLD
                || facts.secondExhaustion() >= EXHAUSTION_SURRENDER_THRESHOLD) {
            return Outcome.EXHAUSTION_SURRENDER;
        }
        long stalemateTicks = tuning.stalemateMinutes() * 60L * 20L;
        // A negative lastProgressTick counts as 0. With 30 minutes (36000 ticks), now 40000 and
        // last progress at 3000 give 37000, which is a stalemate.
        if (facts.now() - Math.max(0L, facts.lastProgressTick()) >= stalemateTicks) {
            return Outcome.STALEMATE_TRUCE;
        }
        return Outcome.CONTINUE;
    }

    private static boolean holds(
            double share,
            long heldSince,
            long now,
            double threshold,
            long requiredTicks
    ) {
        // The share must be at least the threshold, and a heldSince of 0 or less means no hold.
        // Share 0.6 against 0.5, held since 1000, at tick 13000 with 12000 required ticks, holds.
        return !(share < threshold) && heldSince > 0L && now - heldSince >= requiredTicks;
    }

    private static double clamp01(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(1.0D, value)) : 0.0D;
    }
}
