/*
 * Sends a chat request to a configured endpoint and returns the raw body, or an empty string on
 * failure. The body is built from the model's profile and also carries a thinking switch and an
 * optional reasoning effort. Both public entry points funnel into one internal method: the
 * measured variant passes an observer for an estimated input token count, and plain ask passes
 * null. The system prompt is extended with a fixed instruction asking for fast, minimal JSON
 * output, and that combined text is what gets sent, estimated and logged.
 */
package com.sx.sporeaimod.ai.providers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sx.sporeaimod.ai.AIModelProfiles;
import com.sx.sporeaimod.ai.AIProvider;
import com.sx.sporeaimod.ai.AIRequestOptions;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;

public final class ZhipuProvider implements AIProvider {
    @Override
    public String ask(String apiUrl, String apiKey, String model, String systemPrompt, String userPrompt, AIRequestOptions options) {
        // Plain requests pass no estimate observer.
        return askInternal(apiUrl, apiKey, model, systemPrompt, userPrompt, options, null);
    }

    @Override
    public String askMeasured(String apiUrl, String apiKey, String model, String systemPrompt, String userPrompt,
                              AIRequestOptions options, java.util.function.IntConsumer estimateObserver) {
        return askInternal(apiUrl, apiKey, model, systemPrompt, userPrompt, options, estimateObserver);
    }

    /**
     * Shared body of both entry points; the response body is returned only for 2xx replies.
     */
    private String askInternal(String apiUrl, String apiKey, String model, String systemPrompt,
                               String userPrompt, AIRequestOptions options,
                               java.util.function.IntConsumer estimateObserver) {
        if (apiUrl == null || apiUrl.isBlank()) {
            System.err.println("[Spore AI] Zhipu API URL 未设置。");
            return "";
        }
        // A key is mandatory here, and a blank one stops the call before any request is built.
        if (apiKey == null || apiKey.isBlank()) {
            System.err.println("[Spore AI] Zhipu API Key 未设置。");
            return "";
        }

        String cleanModel = model == null ? "" : model.trim();
        AIModelProfiles.Profile profile = AIModelProfiles.get("zhipu", cleanModel);

        // Built on each call so that the connect timeout can follow the model's profile.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(profile.connectTimeoutSeconds()))
                .build();

        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("model", cleanModel);
        requestBody.addProperty("temperature", profile.temperature());
        requestBody.addProperty("max_tokens", Math.min(profile.maxTokens(), options.maxOutputTokens()));
        requestBody.addProperty("stream", profile.streamEnabled());

        // The thinking object is always sent, as enabled or disabled, so the server always gets an
        // explicit choice. reasoning_effort is added only when thinking is on and the profile
        // gives a non-blank effort.
        JsonObject thinking = new JsonObject();
        thinking.addProperty("type", profile.thinkingEnabled() ? "enabled" : "disabled");
        requestBody.add("thinking", thinking);
        if (profile.thinkingEnabled() && !profile.reasoningEffort().isBlank()) {
            requestBody.addProperty("reasoning_effort", profile.reasoningEffort());
        }

        JsonArray messages = new JsonArray();
        // The instruction is appended after a newline. Estimation and usage logging use this
        // combined prompt rather than the caller's, so their counts include the extra text.
        String ultraFastSystemPrompt = systemPrompt + "\n"
                + "【实时游戏模式】这是 Minecraft 实时交互请求。请优先快速完成判断，不要进行冗长推理；只输出满足协议所需的最小 JSON，不要添加解释文本。";

        JsonObject systemMsg = new JsonObject();
        systemMsg.addProperty("role", "system");
        systemMsg.addProperty("content", ultraFastSystemPrompt);
        messages.add(systemMsg);

        JsonObject userMsg = new JsonObject();
        userMsg.addProperty("role", "user");
        userMsg.addProperty("content", userPrompt);
        messages.add(userMsg);

        requestBody.add("messages", messages);

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl.trim()))
                    .header("Authorization", "Bearer " + apiKey.trim())
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(profile.requestTimeoutSeconds()))
                    .POST(HttpRequest.BodyPublishers.ofString(requestBody.toString()))
                    .build();
            // The estimate is reported after the request is built but before it is sent. The
            // observer therefore hears about it even if the send later fails or times out, but not
            // when building the request throws, for example on a malformed URI.
            com.sx.sporeaimod.ai.AIUsageLogger.observeEstimatedInputTokens(
                    ultraFastSystemPrompt, userPrompt, estimateObserver);

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                System.err.println("[Spore AI] Zhipu/GLM 请求失败，状态码：" + response.statusCode());
                System.err.println("[Spore AI] 返回：" + response.body());
                return "";
            }
            // Usage is logged under a fixed label, and only after a 2xx status.
            com.sx.sporeaimod.ai.AIUsageLogger.logRequestUsage("智谱GLM", response.body(), ultraFastSystemPrompt, userPrompt, options);
            return response.body();
        } catch (HttpTimeoutException e) {
            System.err.println("[Spore AI] Zhipu/GLM 请求超时。");
            return "";
        } catch (Exception e) {
            System.err.println("[Spore AI] Zhipu/GLM 通信失败：" + e.getMessage());
            return "";
        }
    }

}
