/*
 * Outcome of a personality mutation: a reason code plus an optional snapshot, where success means
 * the reason is OK.
 */
package com.sx.sporeaimod;

public record MindPersonalityMutationResult(MindPersonalityMutationResult.Reason reason,
                                            MindPersonalitySnapshot snapshot) {
    public enum Reason {
        OK, INVALID_REQUEST, MIND_NOT_FOUND, ARCHIVED_MIND,
        NO_PERMISSION, STALE_REVISION, INVALID_STYLE_TRAIT, TOO_MANY_STYLE_TRAITS,
        DUPLICATE_STYLE_TRAIT, INVALID_ADVANCED_SCRIPT,
        LEGACY_NOT_AVAILABLE, LEGACY_ALREADY_DECIDED, LEGACY_TEMPLATE_UNSAFE
    }

    public MindPersonalityMutationResult {
        // A null reason becomes INVALID_REQUEST, so a result never succeeds by omission.
        reason = reason == null ? Reason.INVALID_REQUEST : reason;
    }

    public boolean success() {
        return reason == Reason.OK;
    }

    /**
     * Results built here carry a null snapshot, whatever the reason.
     */
    public static MindPersonalityMutationResult of(Reason reason) {
        return new MindPersonalityMutationResult(reason, null);
    }

    public static MindPersonalityMutationResult ok(MindPersonalitySnapshot snapshot) {
        return new MindPersonalityMutationResult(Reason.OK, snapshot);
    }
}
