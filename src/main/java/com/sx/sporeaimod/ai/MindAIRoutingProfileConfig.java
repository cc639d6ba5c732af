/*
 * Reads the routing profile catalog from a JSON file under the server's config directory, creating
 * the file from a built-in template on first use, and caches the result for all callers. get()
 * loads lazily once, while reload() rereads the file and replaces the cache; both write the cache
 * under the class monitor. parse() turns the root object's providerProfiles and requestProfiles
 * sections into the catalog's four maps. Each section is walked twice with the same id filter, so
 * a profile and its public info share ids. Read and parse failures yield the empty catalog instead
 * of an exception.
 */
package com.sx.sporeaimod.ai;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Loads the AI provider/request-profile catalog from the server config file.
 *
 * <p>Profiles are addressed by id; API URLs, keys, models, and output caps
 * are read from the file on the server.</p>
 */
public final class MindAIRoutingProfileConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = Paths.get("config", "spore_ai", "ai_routing_profiles.json");
    /**
     * After trimming, ids must be 1 to 64 letters, digits, dots, underscores or hyphens; others
     * are dropped. For example, "my profile" fails on the space, while " fast-1 " becomes
     * "fast-1".
     */
    private static final Pattern PROFILE_ID = Pattern.compile("[A-Za-z0-9._-]{1,64}");
    /**
     * Volatile so the unlocked read in get() sees a catalog fully published by another thread.
     */
    private static volatile MindAIRoutingProfileCatalog cached;

    private MindAIRoutingProfileConfig() {
    }

    public static MindAIRoutingProfileCatalog get() {
        MindAIRoutingProfileCatalog value = cached;
        if (value != null) {
            return value;
        }
        // The second check inside the lock stops two concurrent first callers from both loading
        // the file.
        synchronized (MindAIRoutingProfileConfig.class) {
            if (cached == null) {
                cached = loadFromDisk();
            }
            return cached;
        }
    }

    /**
     * Synchronized on the same class monitor as the block in get(), so a reload and a first load
     * cannot interleave.
     */
    public static synchronized MindAIRoutingProfileCatalog reload() {
        cached = loadFromDisk();
        return cached;
    }

    static Path filePath() {
        return FILE;
    }

    public static MindAIRoutingProfileCatalog parse(String json) {
        if (json == null || json.isBlank()) {
            return MindAIRoutingProfileCatalog.empty();
        }
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) {
                return MindAIRoutingProfileCatalog.empty();
            }
            JsonObject root = parsed.getAsJsonObject();
            Map<String, AIProviderTarget> providers = parseProviders(root);
            Map<String, MindAIRequestProfile> requests = parseRequestProfiles(root);
            Map<String, MindAIProviderProfilePublicInfo> providerPublic = parseProviderPublicInfo(root);
            Map<String, MindAIRequestProfilePublicInfo> requestPublic = parseRequestPublicInfo(root);
            return MindAIRoutingProfileCatalog.of(providers, requests, providerPublic, requestPublic);
        } catch (Exception ignored) {
            return MindAIRoutingProfileCatalog.empty();
        }
    }

    private static MindAIRoutingProfileCatalog loadFromDisk() {
        try {
            // Creates the config/spore_ai directory if needed. A missing file is written from the
            // default template before reading, so the first run both writes and parses it.
            Files.createDirectories(FILE.getParent());
            if (!Files.exists(FILE)) {
                Files.writeString(FILE, GSON.toJson(defaultTemplate()), StandardCharsets.UTF_8);
            }
            return parse(Files.readString(FILE, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // The failure is reported on standard error without the exception itself, and the
            // empty catalog is returned.
            System.err.println("[Spore AI] 无法读取 ai_routing_profiles.json，继续使用全局 AI 配置。");
            return MindAIRoutingProfileCatalog.empty();
        }
    }

    private static Map<String, AIProviderTarget> parseProviders(JsonObject root) {
        Map<String, AIProviderTarget> result = new LinkedHashMap<>();
        JsonObject profiles = profileObject(root, "providerProfiles");
        if (profiles == null) {
            return result;
        }
        for (Map.Entry<String, JsonElement> entry : profiles.entrySet()) {
            String id = normalizeProfileId(entry.getKey());
            if (id.isEmpty() || entry.getValue() == null || !entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject profile = entry.getValue().getAsJsonObject();
            String apiKey = string(profile, "apiKey");
            String apiKeyEnv = string(profile, "apiKeyEnv");
            // An inline apiKey takes precedence. apiKeyEnv is consulted only when the inline key
            // is blank, and an unset variable leaves the key blank.
            if (apiKey.isBlank() && !apiKeyEnv.isBlank()) {
                try {
                    String envValue = System.getenv(apiKeyEnv);
                    if (envValue != null) {
                        apiKey = envValue.trim();
                    }
                } catch (SecurityException ignored) {
                    // Environment access denied; keep the key from the file.
                }
            }
            // Missing or non-string fields become empty strings, so a profile object with no
            // fields still registers a target.
            result.put(id, new AIProviderTarget(
                    string(profile, "providerPreset"),
                    string(profile, "apiUrl"),
                    apiKey,
                    string(profile, "model")
            ));
        }
        return result;
    }

    private static Map<String, MindAIRequestProfile> parseRequestProfiles(JsonObject root) {
        Map<String, MindAIRequestProfile> result = new LinkedHashMap<>();
        JsonObject profiles = profileObject(root, "requestProfiles");
        if (profiles == null) {
            return result;
        }
        for (Map.Entry<String, JsonElement> entry : profiles.entrySet()) {
            String id = normalizeProfileId(entry.getKey());
            if (id.isEmpty() || entry.getValue() == null || !entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject profile = entry.getValue().getAsJsonObject();
            result.put(id, new MindAIRequestProfile(outputCap(profile)));
        }
        return result;
    }

    private static Map<String, MindAIProviderProfilePublicInfo> parseProviderPublicInfo(JsonObject root) {
        Map<String, MindAIProviderProfilePublicInfo> result = new LinkedHashMap<>();
        // Reads the same providerProfiles section as parseProviders with the same filter, so every
        // accepted provider id also gets a public-info entry, possibly with empty fields.
        JsonObject profiles = profileObject(root, "providerProfiles");
        if (profiles == null) {
            return result;
        }
        for (Map.Entry<String, JsonElement> entry : profiles.entrySet()) {
            String id = normalizeProfileId(entry.getKey());
            if (id.isEmpty() || entry.getValue() == null || !entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject profile = entry.getValue().getAsJsonObject();
            result.put(id, new MindAIProviderProfilePublicInfo(
                    string(profile, "displayName"),
                    string(profile, "publicModelName")
            ));
        }
        return result;
    }

    private static Map<String, MindAIRequestProfilePublicInfo> parseRequestPublicInfo(JsonObject root) {
        Map<String, MindAIRequestProfilePublicInfo> result = new LinkedHashMap<>();
        JsonObject profiles = profileObject(root, "requestProfiles");
        if (profiles == null) {
            return result;
        }
        for (Map.Entry<String, JsonElement> entry : profiles.entrySet()) {
            String id = normalizeProfileId(entry.getKey());
            if (id.isEmpty() || entry.getValue() == null || !entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject profile = entry.getValue().getAsJsonObject();
            // Uses the same outputCap as parseRequestProfiles, so a profile's public cap equals
            // the cap stored in its request profile.
            result.put(id, new MindAIRequestProfilePublicInfo(
                    string(profile, "displayName"),
                    outputCap(profile)
            ));
        }
        return result;
    }

    private static JsonObject profileObject(JsonObject root, String key) {
        return root.has(key) && root.get(key).isJsonObject() ? root.getAsJsonObject(key) : null;
    }

    /**
     * Missing or unreadable caps become 0; for example, "maxOutputTokensCap": "abc" fails to parse
     * and gives 0, while the numeric string "512" parses to 512.
     */
    private static int outputCap(JsonObject profile) {
        try {
            return profile.has("maxOutputTokensCap") ? profile.get("maxOutputTokensCap").getAsInt() : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Written only when the file is absent: no provider profiles and two request profiles, economy
     * capped at 256 output tokens and balanced at 512.
     */
    private static JsonObject defaultTemplate() {
        JsonObject root = new JsonObject();
        root.add("providerProfiles", new JsonObject());
        JsonObject requests = new JsonObject();
        JsonObject economy = new JsonObject();
        economy.addProperty("displayName", "Low Cost");
        economy.addProperty("maxOutputTokensCap", 256);
        requests.add("economy", economy);
        JsonObject balanced = new JsonObject();
        balanced.addProperty("displayName", "Balanced");
        balanced.addProperty("maxOutputTokensCap", 512);
        requests.add("balanced", balanced);
        root.add("requestProfiles", requests);
        return root;
    }

    private static String string(JsonObject object, String key) {
        try {
            // A missing key, JSON null, or a value that getAsString rejects, such as a nested
            // object, all yield an empty string; present values are trimmed.
            return object.has(key) && !object.get(key).isJsonNull() ? normalize(object.get(key).getAsString()) : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String normalizeProfileId(String value) {
        String id = normalize(value);
        return PROFILE_ID.matcher(id).matches() ? id : "";
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
