package com.sx.sporeaimod.ai;

/**
 * An editable provider profile without the API key itself; hasApiKey only tells whether a key is set.
 */
public record MindAIEditableProviderProfile(String profileId, String displayName, String publicModelName,
                                            String providerPreset, String apiUrl, boolean hasApiKey, String model) {
    public MindAIEditableProviderProfile {
        profileId = safe(profileId);
        displayName = safe(displayName);
        publicModelName = safe(publicModelName);
        providerPreset = safe(providerPreset);
        apiUrl = safe(apiUrl);
        model = safe(model);
    }
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
