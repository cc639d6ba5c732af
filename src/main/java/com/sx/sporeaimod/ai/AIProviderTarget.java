/*
 * Target endpoint, key and model for a request. The compact constructor turns null into "" and
 * trims each component.
 */
package com.sx.sporeaimod.ai;

public record AIProviderTarget(
        String providerPreset,
        String apiUrl,
        String apiKey,
        String model) {

    public AIProviderTarget {
        providerPreset = safe(providerPreset);
        apiUrl = safe(apiUrl);
        apiKey = safe(apiKey);
        model = safe(model);
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
