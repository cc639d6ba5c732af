/*
 * Holds, on the client, the latest provider profile list and the last mutation result received, in
 * static volatile fields that screens read directly. A counter changes with each accepted update
 * so readers can notice new data by comparing it with a value they saved earlier.
 */
package com.sx.sporeaimod;

import java.util.List;

public final class MindAIProviderProfileClientState {
    /**
     * Starts from a placeholder payload flagged false with a status text, so snapshot() does not
     * return null before the first sync.
     */
    private static volatile MindAIProviderProfilePayloads.SyncProviderProfilesPayload snapshot =
            new MindAIProviderProfilePayloads.SyncProviderProfilesPayload(false, "尚未读取", List.of());
    private static volatile MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload result;
    /**
     * Incremented by every accepted snapshot and by every applyResult call, including one with
     * null; clearResult leaves it unchanged.
     */
    private static volatile long generation;

    private MindAIProviderProfileClientState() {
    }

    public static void apply(MindAIProviderProfilePayloads.SyncProviderProfilesPayload value) {
        // A null payload is ignored and leaves both the snapshot and the generation as they were.
        if (value != null) {
            snapshot = value;
            generation++;
        }
    }

    public static void applyResult(MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload value) {
        result = value;
        generation++;
    }

    public static MindAIProviderProfilePayloads.SyncProviderProfilesPayload snapshot() {
        return snapshot;
    }

    public static MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload result() {
        return result;
    }

    public static void clearResult() {
        result = null;
    }

    public static long generation() {
        return generation;
    }
}
