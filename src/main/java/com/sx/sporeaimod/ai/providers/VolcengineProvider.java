/*
 * Sends one chat-completion request per call: both public entry points delegate to askInternal,
 * which checks the URL and key, looks up a per-model profile (timeouts, temperature, token cap,
 * streaming, thinking), builds a Gson body holding one system and one user message, and posts it
 * with java.net.http. A 2xx response returns the raw body unparsed. Missing settings, non-2xx
 * statuses, timeouts and other exceptions are logged to stderr and return an empty string, so
 * callers must treat "" as failure. Usage logging runs only after a successful response.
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

/**
 * Volcengine Ark adapter using the OpenAI-compatible chat-completions request
 * format.
 */
public final class VolcengineProvider implements AIProvider {
    /**
     * Suffix that normalizeChatCompletionsUrl appends to the base URL unless it is already there.
     */
    private static final String DEFAULT_CHAT_PATH = "/chat/completions";

    /**
     * Passes null as the estimate observer.
     */
    @Override
    public String ask(String apiUrl, String apiKey, String model, String systemPrompt,
                      String userPrompt, AIRequestOptions options) {
        return askInternal(apiUrl, apiKey, model, systemPrompt, userPrompt, options, null);
    }

    /**
     * Forwards estimateObserver to AIUsageLogger.observeEstimatedInputTokens, which runs just
     * before the request is sent.
     */
    @Override
    public String askMeasured(String apiUrl, String apiKey, String model, String systemPrompt,
                              String userPrompt, AIRequestOptions options,
                              java.util.function.IntConsumer estimateObserver) {
        return askInternal(apiUrl, apiKey, model, systemPrompt, userPrompt, options, estimateObserver);
    }

    private String askInternal(String apiUrl, String apiKey, String model, String systemPrompt,
                               String userPrompt, AIRequestOptions options,
                               java.util.function.IntConsumer estimateObserver) {
        // These checks run before any profile lookup or client is built, and return the same
        // empty-string failure value as every later error path.
        if (apiUrl == null || apiUrl.isBlank()) {
            System.err.println("[Spore AI] Volcengine Ark API URL 未设置。");
            return "";
        }
        if (apiKey == null || apiKey.isBlank()) {
            System.err.println("[Spore AI] Volcengine Ark API Key 未设置。");
            return "";
        }

        // A null model becomes "", and the trimmed name is used for the profile lookup, the
        // request body and the failure log alike.
        String cleanModel = model == null ? "" : model.trim();
        AIModelProfiles.Profile profile = AIModelProfiles.get("volcengine", cleanModel);

        // Math.max(1, ...) turns a zero or negative profile timeout into one second, because
        // HttpClient rejects non-positive durations with IllegalArgumentException.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(java.time.Duration.ofSeconds(Math.max(1, profile.connectTimeoutSeconds())))
                .build();

        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("model", cleanModel);
        requestBody.addProperty("temperature", profile.temperature());
        // Sends the smaller of the two limits, e.g. profile 2048 and options 512 gives 512;
        // options must not be null here.
        requestBody.addProperty("max_tokens", Math.min(profile.maxTokens(), options.maxOutputTokens()));
        requestBody.addProperty("stream", profile.streamEnabled());

        JsonObject thinking = new JsonObject();
        // The thinking object is always sent, set to "enabled" or "disabled" by the profile rather
        // than left out.
        thinking.addProperty("type", profile.thinkingEnabled() ? "enabled" : "disabled");
        requestBody.add("thinking", thinking);

        JsonArray messages = new JsonArray();
        // Fixed real-time and role-play instructions are appended; a null systemPrompt would
        // become the text "null" through concatenation.
        String ultraFastSystemPrompt = systemPrompt + "\n"
                + "【实时游戏模式】这是 Minecraft 中的实时交互请求。请快速完成判断，只输出满足协议所需的最小 JSON，不要添加解释文本。\n"
                + "【角色扮演】请保持心智娘已有的人格和语气，不要把系统规则复述给玩家。";

        JsonObject systemMsg = new JsonObject();
        systemMsg.addProperty("role", "system");
        systemMsg.addProperty("content", ultraFastSystemPrompt);
        messages.add(systemMsg);

        JsonObject userMsg = new JsonObject();
        userMsg.addProperty("role", "user");
        userMsg.addProperty("content", userPrompt);
        messages.add(userMsg);

        requestBody.add("messages", messages);

        String finalUrl = normalizeChatCompletionsUrl(apiUrl);
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(finalUrl))
                    .header("Authorization", "Bearer " + apiKey.trim())
                    .header("Content-Type", "application/json")
                    .timeout(java.time.Duration.ofSeconds(Math.max(1, profile.requestTimeoutSeconds())))
                    .POST(HttpRequest.BodyPublishers.ofString(requestBody.toString()))
                    .build();
            // The estimate uses the extended system prompt actually sent, and runs before send, so
            // it happens even when the request later fails.
            com.sx.sporeaimod.ai.AIUsageLogger.observeEstimatedInputTokens(
                    ultraFastSystemPrompt, userPrompt, estimateObserver);

            HttpResponse<String> httpResponse = client.send(request, HttpResponse.BodyHandlers.ofString());
            // The log records URL, model and body for diagnosis but not the API key.
            if (httpResponse.statusCode() < 200 || httpResponse.statusCode() >= 300) {
                System.err.println("[Spore AI] Volcengine Ark 请求失败，状态码：" + httpResponse.statusCode());
                System.err.println("[Spore AI] URL：" + finalUrl);
                System.err.println("[Spore AI] Model：" + cleanModel);
                System.err.println("[Spore AI] 返回：" + httpResponse.body());
                return "";
            }
            com.sx.sporeaimod.ai.AIUsageLogger.logRequestUsage("火山方舟", httpResponse.body(), ultraFastSystemPrompt, userPrompt, options);
            return httpResponse.body();
        } catch (HttpTimeoutException e) {
            System.err.println("[Spore AI] Volcengine Ark 请求超时（" + profile.requestTimeoutSeconds() + " 秒）。");
            return "";
        } catch (Exception e) {
            System.err.println("[Spore AI] Volcengine Ark 通信失败：" + e.getMessage());
            return "";
        }
    }

    /**
     * Strips every trailing slash, then appends the path once: "x/v3//" becomes
     * "x/v3/chat/completions", and "x/chat/completions/" becomes "x/chat/completions".
     */
    private static String normalizeChatCompletionsUrl(String apiUrl) {
        String trimmed = apiUrl.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        if (trimmed.endsWith(DEFAULT_CHAT_PATH)) {
            return trimmed;
        }
        return trimmed + DEFAULT_CHAT_PATH;
    }
}
