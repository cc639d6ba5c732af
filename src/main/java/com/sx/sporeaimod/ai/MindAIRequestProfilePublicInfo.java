package com.sx.sporeaimod.ai;

/**
 * Player-visible view of a request profile; a cap of 0 means no cap.
 */
public record MindAIRequestProfilePublicInfo(String displayName, int maxOutputTokensCap) {
    public MindAIRequestProfilePublicInfo {
        displayName = displayName == null ? "" : displayName.trim();
        maxOutputTokensCap = Math.max(0, maxOutputTokensCap);
    }
}
