/*
 * Turns an OpenAI-style response body into a UsageSnapshot and logs it. parseUsage reads the usage
 * object, falls back between alternative field names, and uses -1 for any count it cannot find.
 * logCacheUsage and logRequestUsage both build on it, and logRequestUsage also passes the snapshot
 * to TokenUsageLedger.SERVER and logs a TokenTelemetry summary.
 */
package com.sx.sporeaimod.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.Sporeai;

import java.util.function.IntConsumer;

/**
 * Parses token and prompt-cache usage without taking a hard dependency on a
 * particular OpenAI-compatible provider.  Providers that specify cache fields
 * are tracked; providers that do not still report prompt/completion totals.
 */
public final class AIUsageLogger {

    private AIUsageLogger() {
    }

    /**
     * Any count is -1 when the response did not give it, so consumers must test for negatives
     * rather than treat -1 as a real total.
     */
    public record UsageSnapshot(long promptTokens, long completionTokens,
                                long cacheHitTokens, long cacheMissTokens) {
        public static UsageSnapshot unknown() {
            return new UsageSnapshot(-1, -1, -1, -1);
        }

        /**
         * Prefers the provider's prompt count and falls back to the caller's estimate, clamped to
         * zero, only when that count is unknown: promptTokens -1 with an estimate of -5 gives 0,
         * while promptTokens 900 gives 900 whatever the estimate.
         */
        public long reconciledInputTokens(long estimatedInputTokens) {
            return promptTokens >= 0 ? promptTokens : Math.max(0, estimatedInputTokens);
        }
    }

    /**
     * A blank body, a parse failure, a non-object root or a missing usage object all yield
     * unknown() instead of an exception.
     */
    public static UsageSnapshot parseUsage(String responseBody) {
        if (responseBody == null || responseBody.isBlank()) {
            return UsageSnapshot.unknown();
        }
        try {
            JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
            if (!root.has("usage") || !root.get("usage").isJsonObject()) {
                return UsageSnapshot.unknown();
            }

            JsonObject usage = root.getAsJsonObject("usage");
            // The prompt_tokens and completion_tokens names are tried first and input_tokens and
            // output_tokens second, so either naming scheme fills the same slots.
            long promptTokens = longValue(usage, "prompt_tokens", -1);
            if (promptTokens < 0) promptTokens = longValue(usage, "input_tokens", -1);

            long completionTokens = longValue(usage, "completion_tokens", -1);
            if (completionTokens < 0) completionTokens = longValue(usage, "output_tokens", -1);

            // Cache hits come either as direct fields or as cached_tokens
            // under prompt_tokens_details/input_tokens_details.
            long hitTokens = longValue(usage, "prompt_cache_hit_tokens", -1);
            long missTokens = longValue(usage, "prompt_cache_miss_tokens", -1);
            // Only consulted when no direct hit field was found; prompt_tokens_details wins over
            // input_tokens_details because the second check runs only while hitTokens is still
            // negative.
            if (hitTokens < 0 && usage.has("prompt_tokens_details")
                    && usage.get("prompt_tokens_details").isJsonObject()) {
                hitTokens = longValue(usage.getAsJsonObject("prompt_tokens_details"), "cached_tokens", -1);
            }
            if (hitTokens < 0 && usage.has("input_tokens_details")
                    && usage.get("input_tokens_details").isJsonObject()) {
                hitTokens = longValue(usage.getAsJsonObject("input_tokens_details"), "cached_tokens", -1);
            }
            // A missing miss count is derived from the total: prompt 1000 with 600 cached gives
            // 400 misses, and the clamp stops a hit count above the total from producing a
            // negative value.
            if (missTokens < 0 && promptTokens >= 0 && hitTokens >= 0) {
                missTokens = Math.max(0, promptTokens - hitTokens);
            }

            return new UsageSnapshot(promptTokens, completionTokens, hitTokens, missTokens);
        } catch (Exception ignored) {
            return UsageSnapshot.unknown();
        }
    }

    public static int observeEstimatedInputTokens(String systemPrompt, String userPrompt,
                                                  IntConsumer estimateObserver) {
        int estimate = TokenTelemetry.estimateInputTokens(systemPrompt, userPrompt);
        if (estimateObserver != null) {
            estimateObserver.accept(estimate);
        }
        return estimate;
    }

    public static void logCacheUsage(String provider, String responseBody) {
        UsageSnapshot usage = parseUsage(responseBody);
        // Stays silent only when both cache counts are unknown; if only one is known, the other is
        // treated as 0.
        if (usage.cacheHitTokens() < 0 && usage.cacheMissTokens() < 0) {
            return;
        }

        long finalHit = Math.max(0, usage.cacheHitTokens());
        long finalMiss = Math.max(0, usage.cacheMissTokens());
        long total = finalHit + finalMiss;
        // Rounded to a whole percent, so 600 hits and 400 misses give 60; a zero total gives 0
        // instead of dividing by zero.
        int hitRate = total <= 0 ? 0 : (int) Math.round(finalHit * 100.0d / total);
        Sporeai.LOGGER.info("[Spore AI] [{}缓存] 命中 {} tokens，未命中 {} tokens，命中率 {}%",
                provider, finalHit, finalMiss, hitRate);
    }

    /** Logs one complete provider call. */
    public static void logRequestUsage(String provider, String responseBody,
                                       String systemPrompt, String userPrompt,
                                       AIRequestOptions options) {
        int promptCharacters = (systemPrompt == null ? 0 : systemPrompt.length())
                + (userPrompt == null ? 0 : userPrompt.length());
        int estimatedTokens = TokenTelemetry.estimateInputTokens(systemPrompt, userPrompt);
        // options must be non-null here, because its session, route and mind id are read directly.
        TokenUsageLedger.SERVER.record(options.telemetrySession(), System.currentTimeMillis(),
                options.route(), parseUsage(responseBody), options.telemetryMindId());
        Sporeai.LOGGER.info("{}", TokenTelemetry.summary(options, promptCharacters, estimatedTokens, parseUsage(responseBody)));
        logCacheUsage(provider, responseBody);
    }

    /**
     * Returns fallback for an absent key, a JSON null, or a value that getAsLong rejects, such as
     * a nested object.
     */
    private static long longValue(JsonObject object, String key, long fallback) {
        try {
            return object.has(key) && !object.get(key).isJsonNull()
                    ? object.get(key).getAsLong() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
