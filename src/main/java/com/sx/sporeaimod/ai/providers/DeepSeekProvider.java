/*
 * Sends one chat request to a configured endpoint and returns the raw response body, or an empty
 * string on any failure. The ask method checks the URL and key, then looks up a per-model profile
 * that supplies the timeouts, temperature, token cap and stream flag. It builds a JSON body
 * holding one system and one user message, posts it with bearer authorization, and logs usage only
 * after a 2xx reply. Errors are printed to standard error rather than thrown, so callers must
 * treat an empty result as failure.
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
import java.time.Duration;

public final class DeepSeekProvider implements AIProvider {
    @Override
    public String ask(String url, String key, String model, String sys, String user, AIRequestOptions options) {
        // A blank or null URL or key returns before any client or JSON is built; the empty string
        // is the failure signal on every path.
        if (url == null || url.isBlank()) {
            System.err.println("[Spore AI] DeepSeek API URL 未设置。");
            return "";
        }
        if (key == null || key.isBlank()) {
            System.err.println("[Spore AI] DeepSeek API Key 未设置。");
            return "";
        }

        // A null model becomes an empty string, so neither the profile lookup nor the model field
        // receives null; surrounding whitespace is also stripped.
        String cleanModel = model == null ? "" : model.trim();
        AIModelProfiles.Profile profile = AIModelProfiles.get("deepseek", cleanModel);
        // A new client is built on each call because its connect timeout comes from the model's
        // profile.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(profile.connectTimeoutSeconds())).build();
        JsonObject root = new JsonObject();
        root.addProperty("model", cleanModel);
        root.addProperty("temperature", profile.temperature());
        // The output cap is the smaller of the profile limit and the caller's limit: a profile of
        // 4096 with options of 1024 sends 1024.
        root.addProperty("max_tokens", Math.min(profile.maxTokens(), options.maxOutputTokens()));
        root.addProperty("stream", profile.streamEnabled());
        JsonArray messages = new JsonArray();
        JsonObject systemMessage = new JsonObject();
        systemMessage.addProperty("role", "system");
        systemMessage.addProperty("content", sys);
        messages.add(systemMessage);
        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        userMessage.addProperty("content", user);
        messages.add(userMessage);
        root.add("messages", messages);

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url.trim()))
                    .header("Authorization", "Bearer " + key.trim())
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(profile.requestTimeoutSeconds()))
                    .POST(HttpRequest.BodyPublishers.ofString(root.toString()))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status outside 200 to 299 counts as failure; the body is printed for diagnosis
            // and is not returned.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                System.err.println("[Spore AI] DeepSeek 请求失败，状态码：" + response.statusCode());
                System.err.println("[Spore AI] 返回：" + response.body());
                return "";
            }
            // Usage is logged only for successful replies, and the body is returned unparsed for
            // the caller to read.
            AIUsageLogger.logRequestUsage("DeepSeek", response.body(), sys, user, options);
            return response.body();
        } catch (HttpTimeoutException e) {
            System.err.println("[Spore AI] DeepSeek 请求超时。");
            return "";
        } catch (Exception e) {
            System.err.println("[Spore AI] DeepSeek 通信失败：" + e.getMessage());
            return "";
        }
    }
}
