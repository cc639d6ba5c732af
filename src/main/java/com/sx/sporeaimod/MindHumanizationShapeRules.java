/*
 * Works out the next body shape change for a mind from its current stage: the first humanization
 * leads to humanoid, and after that the mind switches between humanoid and primal form. Each
 * change has its own cost and duration.
 */
package com.sx.sporeaimod;

public final class MindHumanizationShapeRules {
    private MindHumanizationShapeRules() {
    }

    public record Plan(
            MindBodyStage target,
            int cost,
            int seconds,
            boolean firstHumanization
    ) {
    }

    public static Plan plan(
            MindBodyStage stage,
            int firstHumanizationCost,
            int firstHumanizationSeconds,
            int returnToNativeCost,
            int firstHumanReshapeCost,
            int humanReshapeSeconds
    ) {
        if (stage == null) {
            return null;
        }
        // Negative inputs are clamped to zero, so a plan never carries a negative cost or
        // duration. For example, a cost of -5 becomes 0.
        int firstCost = Math.max(0, firstHumanizationCost);
        int firstSeconds = Math.max(0, firstHumanizationSeconds);
        int nativeCost = Math.max(0, returnToNativeCost);
        int humanCost = Math.max(0, firstHumanReshapeCost);
        int reshapeSeconds = Math.max(0, humanReshapeSeconds);
        return switch (stage) {
            case HUMANIZATION_READY -> new Plan(MindBodyStage.HUMANOID, firstCost, firstSeconds, true);
            case HUMANOID -> new Plan(MindBodyStage.PRIMAL_FORM, nativeCost, reshapeSeconds, false);
            case PRIMAL_FORM -> new Plan(MindBodyStage.HUMANOID, humanCost, reshapeSeconds, false);
            // Any other stage yields no plan, just as a null stage does, so callers must handle a
            // null result.
            default -> null;
        };
    }
}
