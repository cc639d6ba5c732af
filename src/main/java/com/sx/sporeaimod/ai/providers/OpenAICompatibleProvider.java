/*
 * Posts chat requests to any endpoint that accepts this message format. It first asks for
 * JSON-object output and falls back to a plain request when that attempt returns nothing. A
 * process-wide map remembers URL-and-model pairs whose JSON-mode attempt failed, so later calls go
 * straight to the plain request. One shared client with a fixed ten-second connect timeout serves
 * every call, and each request has a thirty-second overall timeout. Failures are logged to
 * standard error and returned as an empty string, and usage is logged under a label derived from
 * the URL.
 */
package com.sx.sporeaimod.ai.providers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sx.sporeaimod.ai.AIModelProfiles;
import com.sx.sporeaimod.ai.AIProvider;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AIUsageLogger;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpenAICompatibleProvider implements AIProvider {
    /**
     * Shared by all calls and threads; because the connect timeout is fixed, profile timeouts are
     * not used by this provider.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(10))
            .build();
    /**
     * A concurrent map, since ask can run on several threads. Only false is ever stored, so a
     * missing entry means JSON mode is still tried.
     */
    private static final Map<String, Boolean> JSON_MODE_SUPPORT = new ConcurrentHashMap<>();

    @Override
    public String ask(String url, String key, String model, String sys, String user, AIRequestOptions options) {
        if (url == null || url.isBlank()) {
            System.err.println("[Spore AI] ❌ API URL 未设置。");
            return "";
        }
        // The key joins the trimmed URL and model with a bar: URL "u" and model " m " give "u|m".
        // A null model gives a key that ends in the bar.
        String capabilityKey = url.trim() + "|" + (model == null ? "" : model.trim());
        if (Boolean.FALSE.equals(JSON_MODE_SUPPORT.get(capabilityKey))) {
            return send(url, key, model, sys, user, options, false);
        }
        // Any empty result, whether an HTTP error, a timeout or another exception, marks JSON mode
        // unsupported for this pair for as long as the map lives. The same request is then sent a
        // second time without JSON mode.
        String jsonModeResult = send(url, key, model, sys, user, options, true);
        if (!jsonModeResult.isEmpty()) {
            return jsonModeResult;
        }
        JSON_MODE_SUPPORT.put(capabilityKey, false);
        return send(url, key, model, sys, user, options, false);
    }

    private String send(String url, String key, String model, String sys, String user, AIRequestOptions options, boolean includeJsonMode) {
        // Only max_tokens comes from the profile here; no temperature or stream flag is sent.
        AIModelProfiles.Profile profile = AIModelProfiles.get("openai_compatible", model);
        JsonObject root = new JsonObject();
        root.addProperty("model", model == null ? "" : model.trim());
        root.addProperty("max_tokens", Math.min(profile.maxTokens(), options.maxOutputTokens()));
        // A fixed cache key is added only when the host is the official one, so other compatible
        // servers never receive that field.
        if (isOfficialOpenAI(url)) root.addProperty("prompt_cache_key", "spore-ai-gameplay-v2");
        if (includeJsonMode) {
            JsonObject responseFormat = new JsonObject();
            responseFormat.addProperty("type", "json_object");
            root.add("response_format", responseFormat);
        }

        JsonArray messages = new JsonArray();
        JsonObject systemMsg = new JsonObject();
        systemMsg.addProperty("role", "system");
        systemMsg.addProperty("content", sys);
        messages.add(systemMsg);

        JsonObject userMsg = new JsonObject();
        userMsg.addProperty("role", "user");
        userMsg.addProperty("content", user);
        messages.add(userMsg);
        root.add("messages", messages);

        try {
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                    .uri(URI.create(url.trim()))
                    .header("Content-Type", "application/json")
                    .timeout(java.time.Duration.ofSeconds(30));
            // A null or blank key sends no Authorization header at all, unlike the other
            // providers, which reject the call.
            if (key != null && !key.isBlank()) requestBuilder.header("Authorization", "Bearer " + key.trim());
            HttpRequest request = requestBuilder.POST(HttpRequest.BodyPublishers.ofString(root.toString())).build();
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                System.err.println("[Spore AI] ❌ AI API 请求失败，状态码：" + response.statusCode() + (includeJsonMode ? "（JSON模式）" : ""));
                System.err.println("[Spore AI] 返回：" + response.body());
                return "";
            }
            AIUsageLogger.logRequestUsage(providerLabel(url), response.body(), sys, user, options);
            return response.body();
        } catch (HttpTimeoutException e) {
            System.err.println("[Spore AI] ❌ AI API 请求超时。");
            return "";
        } catch (Exception e) {
            System.err.println("[Spore AI] ❌ AI API 通信失败：" + e.getMessage());
            return "";
        }
    }

    /**
     * Compares only the parsed host, ignoring case. A null or malformed URL makes trim or create
     * throw, which yields false.
     */
    private static boolean isOfficialOpenAI(String url) {
        try { return "api.openai.com".equalsIgnoreCase(URI.create(url.trim()).getHost()); } catch (Exception e) { return false; }
    }

    /**
     * The label is used only for usage logging. The official host is checked first, then plain
     * substring matches on the lowercased URL, with a generic label as the fallback.
     */
    private static String providerLabel(String url) {
        if (isOfficialOpenAI(url)) return "OpenAI";
        String lower = url == null ? "" : url.toLowerCase();
        if (lower.contains("generativelanguage.googleapis.com")) return "Gemini";
        if (lower.contains("dashscope.aliyuncs.com")) return "千问";
        return "兼容接口";
    }
}
