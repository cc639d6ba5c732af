package com.sx.sporeaimod;

/**
 * Derives which gated strategic facts a mind may be offered.
 */
public final class WarStrategyTriggerRules {

    /**
     * The gated facts carried alongside a {@link WarStrategySnapshotContext}.
     */
    public record GatedFacts(
            boolean recoveryDefended,
            boolean calamityAvailable,
            boolean truceLegal,
            boolean surrenderLegal,
            boolean lastStandLegal) {}

    private WarStrategyTriggerRules() {}

    public static GatedFacts gated(
            boolean nativeRecoveryActive,
            MindRelationState relationState,
            long truceUntilTick,
            long nowTick,
            double exhaustion,
            double surrenderExhaustionThreshold
    ) {
        boolean truceOnTheTable = relationState == MindRelationState.CONFLICT
                && truceUntilTick <= nowTick;
        return new GatedFacts(
                nativeRecoveryActive,
                // Calamity is not available from these facts alone.
                false,
                truceOnTheTable,
                // Surrender is not legal from these facts alone.
                false,
                exhaustion >= surrenderExhaustionThreshold);
    }

    /**
     * Same as the base rule, with calamity availability supplied by the caller.
     */
    public static GatedFacts gated(
            boolean nativeRecoveryActive,
            boolean calamityAvailable,
            MindRelationState relationState,
            long truceUntilTick,
            long nowTick,
            double exhaustion,
            double surrenderExhaustionThreshold
    ) {
        GatedFacts base = gated(nativeRecoveryActive, relationState, truceUntilTick, nowTick,
                exhaustion, surrenderExhaustionThreshold);
        return new GatedFacts(base.recoveryDefended(), calamityAvailable, base.truceLegal(),
                base.surrenderLegal(), base.lastStandLegal());
    }

    /**
     * Same as the calamity-aware rule, with surrender legality supplied by the
     * caller independently of the last-stand fact.
     */
    public static GatedFacts gated(
            boolean nativeRecoveryActive,
            boolean calamityAvailable,
            boolean surrenderLegal,
            MindRelationState relationState,
            long truceUntilTick,
            long nowTick,
            double exhaustion,
            double surrenderExhaustionThreshold
    ) {
        GatedFacts base = gated(nativeRecoveryActive, calamityAvailable, relationState, truceUntilTick,
                nowTick, exhaustion, surrenderExhaustionThreshold);
        return new GatedFacts(
                base.recoveryDefended(), base.calamityAvailable(), base.truceLegal(),
                surrenderLegal, base.lastStandLegal());
    }
}
