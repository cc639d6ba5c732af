/*
 * Estimates prompt tokens from raw text and formats one log line that sets the estimate beside the
 * usage the backend reported. The estimate counts quarter tokens: each CJK code point weighs 3 and
 * any other code point weighs 1, and the sum is divided by four, rounding up.
 */
package com.sx.sporeaimod.ai;

public final class TokenTelemetry {
    private TokenTelemetry() {}

    public static int estimateInputTokens(String systemPrompt, String userPrompt) {
        long quarterTokens = weightedQuarterTokens(systemPrompt) + weightedQuarterTokens(userPrompt);
        if (quarterTokens <= 0L) {
            return 0;
        }
        // For example, "ab" plus "汉" gives 1 + 1 + 3 = 5 quarters, and (5 + 3) / 4 = 2 tokens.
        // Huge inputs are clamped to Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, (quarterTokens + 3L) / 4L);
    }

    /**
     * options must be non-null because it is read directly. A null usage prints the unknown
     * snapshot, negative counts print as 0, and a null mind id prints "unattributed".
     */
    public static String summary(AIRequestOptions options, int promptCharacters,
                                 int estimatedInputTokens, AIUsageLogger.UsageSnapshot usage) {
        AIUsageLogger.UsageSnapshot safeUsage = usage == null ? AIUsageLogger.UsageSnapshot.unknown() : usage;
        return "[Spore AI] [TokenTelemetry] route=" + options.route()
            + " promptChars=" + Math.max(0, promptCharacters)
            + " estimatedInputTokens=" + Math.max(0, estimatedInputTokens)
            + " maxOutputTokens=" + options.maxOutputTokens()
            + " catalogCandidates=" + options.catalogCandidateCount()
            + " memories=" + options.memorySelectedCount() + "/" + options.memoryCandidateCount()
            + " promptTokens=" + safeUsage.promptTokens()
            + " completionTokens=" + safeUsage.completionTokens()
            + " cacheHitTokens=" + safeUsage.cacheHitTokens()
            + " cacheMissTokens=" + safeUsage.cacheMissTokens()
            + " mindId=" + (options.telemetryMindId() == null ? "unattributed" : options.telemetryMindId());
    }

    private static long weightedQuarterTokens(String value) {
        if (value == null || value.isEmpty()) {
            return 0L;
        }
        long weighted = 0L;
        // Steps by code point, so a supplementary character stored as a surrogate pair is weighed
        // once, not twice.
        for (int offset = 0; offset < value.length();) {
            int codePoint = value.codePointAt(offset);
            weighted += isCjk(codePoint) ? 3L : 1L;
            offset += Character.charCount(codePoint);
        }
        return weighted;
    }

    /**
     * Only the Han, Hiragana, Katakana and Hangul scripts count as CJK. Punctuation and other
     * characters of the Common script weigh 1.
     */
    private static boolean isCjk(int codePoint) {
        Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
        return script == Character.UnicodeScript.HAN
            || script == Character.UnicodeScript.HIRAGANA
            || script == Character.UnicodeScript.KATAKANA
            || script == Character.UnicodeScript.HANGUL;
    }
}
