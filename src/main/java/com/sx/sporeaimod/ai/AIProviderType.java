/*
 * Maps an API URL to a provider family by substring tests on its lowercased host, with
 * OPENAI_COMPATIBLE as the default.
 */
package com.sx.sporeaimod.ai;

import java.net.URI;

public enum AIProviderType {
    DEEPSEEK,
    ZHIPU,
    VOLCENGINE,
    OPENAI_COMPATIBLE;

    public static AIProviderType detect(String apiUrl) {
        if (apiUrl == null || apiUrl.isBlank()) return OPENAI_COMPATIBLE;
        try {
            String host = URI.create(apiUrl.trim()).getHost();
            // A URL without a scheme, such as api.deepseek.com/v1, parses with no host and so
            // returns OPENAI_COMPATIBLE.
            if (host == null) return OPENAI_COMPATIBLE;
            String lower = host.toLowerCase();
            if (lower.contains("deepseek")) return DEEPSEEK;
            if (lower.contains("bigmodel.cn")) return ZHIPU;
            if (lower.contains("volces.com") || lower.contains("volcengine.com")) return VOLCENGINE;
            return OPENAI_COMPATIBLE;
        } catch (Exception ignored) {
            // URI.create throws on malformed input; the same tests are then applied to the whole
            // URL string.
            String lower = apiUrl.toLowerCase();
            if (lower.contains("deepseek")) return DEEPSEEK;
            if (lower.contains("bigmodel.cn")) return ZHIPU;
            if (lower.contains("volces.com") || lower.contains("volcengine.com")) return VOLCENGINE;
            return OPENAI_COMPATIBLE;
        }
    }
}
