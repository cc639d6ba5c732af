package com.sx.sporeaimod.ai;

/**
 * Player-visible view of a provider profile: no API URL and no key. Null becomes empty.
 */
public record MindAIProviderProfilePublicInfo(String displayName, String publicModelName) {
    public MindAIProviderProfilePublicInfo {
        displayName = safe(displayName);
        publicModelName = safe(publicModelName);
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
