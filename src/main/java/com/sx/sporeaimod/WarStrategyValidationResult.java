/*
 * Pairs an outcome with a plan that is present whether or not the proposal was accepted. The
 * constructor allows only two shapes, and accept and reject are the factories that build them.
 */
package com.sx.sporeaimod;

/** Outcome of validating a proposal: always a usable plan, plus the reason when rejected. */
public record WarStrategyValidationResult(
        boolean accepted,
        WarStrategyPlan plan,
        WarStrategyValidationResult.RejectionReason rejectionReason
) {
    public enum RejectionReason {
        PROVIDER_UNAVAILABLE,
        INVALID_REQUEST,
        IDENTITY_MISMATCH,
        ILLEGAL_ACTION,
        UNKNOWN_TARGET
    }

    /**
     * A reason must be present exactly when the result is rejected, so accepted results carry none
     * and rejected ones always explain why.
     */
    public WarStrategyValidationResult {
        if (plan == null) {
            throw new IllegalArgumentException("a validation result must always carry a usable plan");
        }
        if (accepted && rejectionReason != null) {
            throw new IllegalArgumentException("an accepted result cannot carry a rejection reason");
        }
        if (!accepted && rejectionReason == null) {
            throw new IllegalArgumentException("a rejected result must explain why");
        }
    }

    public static WarStrategyValidationResult accept(WarStrategyPlan plan) {
        return new WarStrategyValidationResult(true, plan, null);
    }

    /**
     * Passing a null reason here throws, because the constructor requires every rejected result to
     * carry a reason.
     */
    public static WarStrategyValidationResult reject(WarStrategyPlan plan, RejectionReason reason) {
        return new WarStrategyValidationResult(false, plan, reason);
    }
}
