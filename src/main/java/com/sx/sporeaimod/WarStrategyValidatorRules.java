/*
 * Checks a proposed war strategy plan against a snapshot context, and either accepts it unchanged
 * or rejects it with a reason and a substitute plan. The checks run in a fixed order: missing
 * context, missing proposal, campaign or mind mismatch, disallowed action, then unknown target.
 * The first failure decides the reason. Every rejection carries the plan from fallback, which
 * prefers the last legal plan and otherwise builds a conservative neutral plan at tick zero.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class WarStrategyValidatorRules {
    private WarStrategyValidatorRules() {
    }

    /**
     * A null context is tested first because every later check reads from it. A null proposal is
     * reported as the provider being unavailable, not as an invalid request.
     */
    public static WarStrategyValidationResult validate(WarStrategyPlan proposed, WarStrategySnapshotContext context, WarStrategyPlan lastLegalPlan) {
        if (context == null) {
            return WarStrategyValidationResult.reject(fallback(context, lastLegalPlan), WarStrategyValidationResult.RejectionReason.INVALID_REQUEST);
        }
        if (proposed == null) {
            return WarStrategyValidationResult.reject(fallback(context, lastLegalPlan), WarStrategyValidationResult.RejectionReason.PROVIDER_UNAVAILABLE);
        }
        if (!context.campaignId().equals(proposed.campaignId()) || !context.mindId().equals(proposed.mindId())) {
            return WarStrategyValidationResult.reject(fallback(context, lastLegalPlan), WarStrategyValidationResult.RejectionReason.IDENTITY_MISMATCH);
        }
        if (!context.permits(proposed.action())) {
            return WarStrategyValidationResult.reject(fallback(context, lastLegalPlan), WarStrategyValidationResult.RejectionReason.ILLEGAL_ACTION);
        }
        // Each target id must be known to the context, so one unknown id rejects the whole plan
        // even when the others are known.
        for (UUID targetId : proposed.targetIds()) {
            if (!context.knowsTarget(targetId)) {
                return WarStrategyValidationResult.reject(fallback(context, lastLegalPlan), WarStrategyValidationResult.RejectionReason.UNKNOWN_TARGET);
            }
        }
        return WarStrategyValidationResult.accept(proposed);
    }

    /**
     * Returns the last legal plan as is when there is one, so a rejection keeps the previous plan.
     * Only without one is a new plan built, from the context's ids and legal actions, or from
     * WarStrategyPlanRules' fallback ids when the context is null.
     */
    static WarStrategyPlan fallback(WarStrategySnapshotContext context, WarStrategyPlan lastLegalPlan) {
        if (lastLegalPlan != null) {
            return lastLegalPlan;
        }
        if (context == null) {
            return WarStrategyPlan.create(
                    WarStrategyPlanRules.fallbackCampaignId(),
                    WarStrategyPlanRules.fallbackMindId(),
                    WarStrategyPlanRules.conservativeFallback(null),
                    0L,
                    WarStrategyDoctrine.NEUTRAL);
        }
        var conservative = WarStrategyPlanRules.conservativeFallback(context.legalActions());
        return WarStrategyPlan.create(
                context.campaignId(),
                context.mindId(),
                conservative,
                0L,
                WarStrategyDoctrine.NEUTRAL);
    }
}
