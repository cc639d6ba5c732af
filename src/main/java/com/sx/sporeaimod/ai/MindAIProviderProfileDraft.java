/*
 * Carries the editor's submitted provider profile to the mutation service, with every field
 * trimmed and null turned into an empty string, so later blank checks need no null handling.
 */
package com.sx.sporeaimod.ai;

/**
 * A provider profile as submitted by the editor. A blank replacementApiKey keeps the stored key.
 */
public record MindAIProviderProfileDraft(String profileId, String displayName, String publicModelName,
                                         String providerPreset, String apiUrl, String replacementApiKey,
                                         String model) {
    public MindAIProviderProfileDraft {
        profileId = safe(profileId);
        displayName = safe(displayName);
        publicModelName = safe(publicModelName);
        providerPreset = safe(providerPreset);
        apiUrl = safe(apiUrl);
        replacementApiKey = safe(replacementApiKey);
        model = safe(model);
    }

    @Override
    public String toString() {
        // Shows only the id, so logging a draft never prints the replacement API key that a
        // record's generated toString would list.
        return "MindAIProviderProfileDraft[" + profileId + ", key redacted]";
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
