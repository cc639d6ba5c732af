/*
 * Holds the outcome of a profile save or delete: a reason code, the trimmed profile id and a
 * player message, with nulls normalized so callers can read every field.
 */
package com.sx.sporeaimod.ai;

/**
 * Outcome of creating, editing or deleting a provider profile; message is player-facing.
 */
public record MindAIProviderProfileMutationResult(Reason reason, String profileId, String message) {
    public enum Reason {
        OK,
        NO_PERMISSION,
        INVALID_PROFILE_ID,
        MISSING_FIELDS,
        MISSING_API_KEY,
        PROFILE_NOT_FOUND,
        PROFILE_IN_USE,
        IO_ERROR
    }

    /**
     * A null reason becomes IO_ERROR, so success() is false unless OK was passed explicitly.
     */
    public MindAIProviderProfileMutationResult {
        reason = reason == null ? Reason.IO_ERROR : reason;
        profileId = profileId == null ? "" : profileId.trim();
        message = message == null ? "" : message;
    }

    public boolean success() {
        return reason == Reason.OK;
    }
}
