package com.sx.sporeaimod.ai;

/**
 * Per-Mind request profile; maxOutputTokensCap of 0 means no cap, negatives become 0.
 */
public record MindAIRequestProfile(int maxOutputTokensCap) {
    public MindAIRequestProfile {
        maxOutputTokensCap = Math.max(0, maxOutputTokensCap);
    }
}
