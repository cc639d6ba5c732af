package com.sx.sporeaimod.ai;

/**
 * Selection of AI routing profiles by id; ids are trimmed and null becomes empty.
 */
public record MindAIRoutingSelection(String providerProfileId, String requestProfileId) {
    public MindAIRoutingSelection {
        providerProfileId = normalize(providerProfileId);
        requestProfileId = normalize(requestProfileId);
    }

    public boolean isEmpty() {
        return providerProfileId.isEmpty() && requestProfileId.isEmpty();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
