/*
 * Computes how contested territory capture progresses during war, and when it completes. Progress
 * is kept in [0, 1]. Each call moves it toward 1 while the supplied attacker is stronger and
 * toward 0 while the attacker is weaker. The capture time scales the step, with the duration given
 * in seconds at 20 ticks per second. Cores are always held at zero progress. A node transfers only
 * when it is an outpost or resource, its anchor survives and progress has reached 1.
 */
package com.sx.sporeaimod;

public final class WarCaptureRules {
    public enum Completion {
        CONTINUE,
        TRANSFER
    }

    private WarCaptureRules() {
    }

    /** Moves progress toward the stronger side by the elapsed fraction of the capture duration. */
    public static double nextProgress(
        double currentProgress,
        int attackerStrength,
        int defenderStrength,
        boolean attackerSupplied,
        int captureSeconds,
        long elapsedTicks
    ) {
        // NaN or infinite progress restarts at 0, and out-of-range values are clamped first, so
        // 1.4 becomes 1.0 before any step.
        double current = finiteUnit(currentProgress);
        // No movement when the attacker is unsupplied, when no time has passed, or when the two
        // strengths are tied.
        if (!attackerSupplied || elapsedTicks <= 0L || attackerStrength == defenderStrength) {
            return current;
        }
        long safeElapsed = Math.max(0L, elapsedTicks);
        // A non-positive capture time is treated as one second, which is 20 ticks. With 30 seconds
        // the duration is 600 ticks, so 60 elapsed ticks for a stronger attacker move 0.5 to 0.6.
        long durationTicks = Math.max(1L, captureSeconds) * 20L;
        double direction = attackerStrength > defenderStrength ? 1.0D : -1.0D;
        // The step size does not depend on how large the strength gap is, only on which side is
        // stronger.
        return clamp(current + direction * (double) safeElapsed / (double) durationTicks);
    }

    /** War never captures a tribe Core; this method deliberately forces it back to zero. */
    public static double nextProgress(
        TerritoryNodeKind kind,
        double currentProgress,
        int attackerStrength,
        int defenderStrength,
        boolean attackerSupplied,
        int captureSeconds,
        long elapsedTicks
    ) {
        // Checked before delegating, so Core progress is forced to 0 even if stored progress was
        // higher.
        if (kind == TerritoryNodeKind.CORE) {
            return 0.0D;
        }
        return nextProgress(
            currentProgress,
            attackerStrength,
            defenderStrength,
            attackerSupplied,
            captureSeconds,
            elapsedTicks
        );
    }

    /** Only outposts and resources whose anchor survives transfer, and only at full progress. */
    public static Completion completion(
        TerritoryNodeKind kind,
        double progress,
        boolean physicalAnchorSurvives
    ) {
        boolean transferable = kind == TerritoryNodeKind.OUTPOST
            || kind == TerritoryNodeKind.RESOURCE;
        // NaN progress never completes, and a non-transferable kind keeps CONTINUE even at full
        // progress.
        if (!transferable || !physicalAnchorSurvives
            || !Double.isFinite(progress) || progress < 1.0D) {
            return Completion.CONTINUE;
        }
        return Completion.TRANSFER;
    }

    private static double finiteUnit(double value) {
        return Double.isFinite(value) ? clamp(value) : 0.0D;
    }

    private static double clamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
