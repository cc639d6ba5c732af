/*
 * Static wrapper that delegates to AIClient. The mind-aware overload passes the reply through
 * AuthoritativeSpeechRepair and gives it a callback that asks AIClient to rewrite visible speech
 * for the same mind, prompt and options.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AuthoritativeSpeechRepair;

import java.util.UUID;

@Deprecated(forRemoval = false)
public final class DeepSeekClient {

    private DeepSeekClient() {
    }

    public static String ask(String prompt) {
        return AIClient.ask(prompt);
    }

    public static String ask(String prompt, AIRequestOptions options) {
        return AIClient.ask(prompt, options);
    }

    public static String ask(UUID mindId, String prompt, AIRequestOptions options) {
        String speech = AIClient.ask(mindId, prompt, options);
        return AuthoritativeSpeechRepair.repair(speech,
                rewrite -> AIClient.rewriteVisibleSpeech(mindId, prompt, rewrite, options));
    }
}
