/*
 * Holds the pure progress logic for the humanization prerequisites. conversation, walk and crisis
 * each return a new immutable Progress record instead of changing the old one. normalize latches
 * the communication and companionship flags once their counters reach the Tuning thresholds. ready
 * combines those flags with the optional crisis requirement.
 */
package com.sx.sporeaimod;

public final class MindHumanizationRules {
    private MindHumanizationRules() {
    }

    public record Tuning(
            int conversations,
            int intervalSeconds,
            double travelBlocks,
            boolean requireCrisis,
            int nutrientCost,
            int durationSeconds
    ) {
    }

    public record Progress(
            int conversations,
            long lastConversationTick,
            double travel,
            boolean communication,
            boolean companionship,
            boolean crisis
    ) {
    }

    public static Progress empty() {
        // A lastConversationTick of -1 marks that no conversation has happened yet, which lets the
        // first one count without any cooldown.
        return new Progress(0, -1L, 0.0D, false, false, false);
    }

    /**
     * Flags only ever turn on here. A flag that is already true stays true even if the tuning
     * thresholds are later raised above the stored counts.
     */
    public static Progress normalize(Progress progress, Tuning tuning) {
        return new Progress(
                progress.conversations(),
                progress.lastConversationTick(),
                progress.travel(),
                progress.communication() || progress.conversations() >= tuning.conversations(),
                progress.companionship() || progress.travel() >= tuning.travelBlocks(),
                progress.crisis()
        );
    }

    public static boolean ready(Progress progress, Tuning tuning) {
        Progress normalized = normalize(progress, tuning);
        return normalized.communication()
                && normalized.companionship()
                && (normalized.crisis() || !tuning.requireCrisis());
    }

    public static Progress conversation(Progress progress, Tuning tuning, long gameTime) {
        // Once communication is earned, further conversations change nothing, and a negative game
        // time is rejected.
        if (progress.communication() || gameTime < 0L) {
            return progress;
        }
        // interval is configured in seconds, game time advances 20 ticks per second
        long cooldown = tuning.intervalSeconds() * 20L;
        // Example: intervalSeconds 30 gives 600 ticks. With the last talk at 1000, a talk at 1500
        // is refused and one at 1600 counts. Requiring gameTime above the last tick also refuses
        // counts when the clock moves backwards.
        boolean ready = progress.lastConversationTick() < 0L
                || gameTime > progress.lastConversationTick() && gameTime - progress.lastConversationTick() >= cooldown;
        if (!ready) {
            return progress;
        }
        return normalize(new Progress(
                Math.min(1000, progress.conversations() + 1),
                gameTime,
                progress.travel(),
                progress.communication(),
                progress.companionship(),
                progress.crisis()
        ), tuning);
    }

    public static Progress walk(Progress progress, Tuning tuning, double moved) {
        // steps longer than two blocks are ignored as teleports or knockback
        if (progress.companionship() || !Double.isFinite(moved) || moved <= 0.0D || moved > 2.0D) {
            return progress;
        }
        // Travel is capped at the threshold: with travelBlocks 100, a travel of 99.5 plus a step
        // of 1.5 stores 100, and normalize then sets companionship.
        return normalize(new Progress(
                progress.conversations(),
                progress.lastConversationTick(),
                Math.min(tuning.travelBlocks(), progress.travel() + moved),
                progress.communication(),
                progress.companionship(),
                progress.crisis()
        ), tuning);
    }

    /**
     * Crisis is set unconditionally; the caller decides whether an event qualifies.
     */
    public static Progress crisis(Progress progress) {
        return new Progress(
                progress.conversations(),
                progress.lastConversationTick(),
                progress.travel(),
                progress.communication(),
                progress.companionship(),
                true
        );
    }
}
