/*
 * Decides when a mind that built up a large kill lead over a rival has since fallen behind that
 * rival. A lead of LEAD_TO_ARM arms a state for the leader, stamped with the tick. The caller
 * passes that state back on later calls. If the armed mind trails by TRAIL_TO_REVERSE or more
 * within REVERSAL_WINDOW_TICKS, its id is returned as reversed and the state is cleared.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class MindWarAchievementRules {
    static final int LEAD_TO_ARM = 5;
    static final int TRAIL_TO_REVERSE = -3;
    /**
     * An armed state older than this many ticks is ignored, and the current kill counts can re-arm
     * a new state.
     */
    static final long REVERSAL_WINDOW_TICKS = 6_000L;

    private MindWarAchievementRules() {
    }

    public record ReversalState(UUID armedMindId, long armedTick) {
    }

    public record ReversalEvaluation(ReversalState nextState, UUID reversedMindId) {
        static ReversalEvaluation none() {
            return new ReversalEvaluation(null, null);
        }
    }

    public static ReversalEvaluation evaluateReversal(
            UUID firstMindId,
            int firstUnitKills,
            UUID secondMindId,
            int secondUnitKills,
            ReversalState current,
            long now
    ) {
        if (firstMindId == null || secondMindId == null || firstMindId.equals(secondMindId)) {
            return ReversalEvaluation.none();
        }
        // Negative ticks and kill counts are clamped to zero, so bad input can't flip a
        // difference's sign.
        long safeNow = Math.max(0L, now);
        int firstKills = Math.max(0, firstUnitKills);
        int secondKills = Math.max(0, secondUnitKills);

        if (current != null
                && current.armedMindId() != null
                && (current.armedMindId().equals(firstMindId) || current.armedMindId().equals(secondMindId))) {
            long armedTick = Math.max(0L, current.armedTick());
            // If now is earlier than the armed tick, this branch is skipped and the state is
            // judged afresh below.
            if (safeNow >= armedTick && safeNow - armedTick <= REVERSAL_WINDOW_TICKS) {
                int armedDifference = current.armedMindId().equals(firstMindId)
                        ? firstKills - secondKills
                        : secondKills - firstKills;
                // For example, armed first with 12 vs 7, later 10 vs 13 gives 10-13 = -3, which
                // reverses.
                if (armedDifference <= TRAIL_TO_REVERSE) {
                    return new ReversalEvaluation(null, current.armedMindId());
                }
                // The original armed tick is kept, so a lead that continues never extends the
                // window.
                return new ReversalEvaluation(new ReversalState(current.armedMindId(), armedTick), null);
            }
        }

        int firstDifference = firstKills - secondKills;
        if (firstDifference >= LEAD_TO_ARM) {
            return new ReversalEvaluation(new ReversalState(firstMindId, safeNow), null);
        }
        if (-firstDifference >= LEAD_TO_ARM) {
            return new ReversalEvaluation(new ReversalState(secondMindId, safeNow), null);
        }
        return ReversalEvaluation.none();
    }
}
