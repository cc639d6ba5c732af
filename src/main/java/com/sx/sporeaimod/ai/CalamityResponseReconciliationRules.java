/*
 * Returns an empty string when AuthoritativeSpeechBoundary flags the whole response, and otherwise
 * returns it unchanged.
 */
package com.sx.sporeaimod.ai;

public final class CalamityResponseReconciliationRules {
    private CalamityResponseReconciliationRules() {
    }

    public static String reconcile(String rawResponse, String targetName, boolean success) {
        return AuthoritativeSpeechBoundary.requiresRewrite(rawResponse) ? "" : rawResponse;
    }
}
