/*
 * Contract for a chat backend: ask sends one system and user prompt and returns the reply text.
 * askMeasured reports an input-token estimate before delegating to ask.
 */
package com.sx.sporeaimod.ai;

import java.util.function.IntConsumer;

public interface AIProvider {
    String ask(String apiUrl, String apiKey, String model, String systemPrompt, String userPrompt,
               AIRequestOptions options);

    /**
     * 先按 system+user 估算输入 token 并通知观察者，再发起请求。
     */
    default String askMeasured(String apiUrl, String apiKey, String model, String systemPrompt,
                               String userPrompt, AIRequestOptions options,
                               IntConsumer estimateObserver) {
        // Runs before the request, so the observer gets the estimate even if ask then fails.
        AIUsageLogger.observeEstimatedInputTokens(systemPrompt, userPrompt, estimateObserver);
        return ask(apiUrl, apiKey, model, systemPrompt, userPrompt, options);
    }
}
