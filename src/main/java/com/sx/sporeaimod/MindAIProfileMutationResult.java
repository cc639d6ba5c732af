/*
 * Outcome of an attempt to change a mind's AI profile: a reason code, plus the resulting snapshot
 * when it worked. A null reason becomes INVALID_REQUEST, so success() is true only for OK.
 */
package com.sx.sporeaimod;

public record MindAIProfileMutationResult(MindAIProfileMutationResult.Reason reason, MindAIProfileSnapshot snapshot) {
    public enum Reason {
        OK,
        NO_PERMISSION,
        MIND_NOT_FOUND,
        PROFILE_NOT_FOUND,
        STALE_REVISION,
        ARCHIVED_MIND,
        INVALID_REQUEST
    }

    public MindAIProfileMutationResult {
        reason = reason == null ? Reason.INVALID_REQUEST : reason;
    }

    public boolean success() {
        return reason == Reason.OK;
    }

    /**
     * Carries no snapshot; use it for failures.
     */
    public static MindAIProfileMutationResult of(Reason reason) {
        return new MindAIProfileMutationResult(reason, null);
    }

    public static MindAIProfileMutationResult ok(MindAIProfileSnapshot snapshot) {
        return new MindAIProfileMutationResult(Reason.OK, snapshot);
    }
}
