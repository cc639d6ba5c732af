/*
 * Loads per-provider request settings from config/spore_ai/ai_models.json and turns them into
 * Profile values. On first use it creates the file from built-in defaults, or fills in any keys
 * missing from an existing file and rewrites it. get triggers load lazily, picks the provider
 * object (falling back to openai_compatible), then an optional per-model entry under "models".
 * Each field is resolved from the model entry, then the provider, then a hard-coded constant. The
 * parsed tree lives in the static root shared by all callers; load runs its body once per process,
 * because root is never reset to null.
 */
package com.sx.sporeaimod.ai;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class AIModelProfiles {
    /**
     * Pretty printing keeps the saved file hand-editable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = Paths.get("config", "spore_ai", "ai_models.json");
    private static JsonObject root;

    private AIModelProfiles() {
    }

    public record Profile(int connectTimeoutSeconds, int requestTimeoutSeconds, int maxTokens, double temperature,
                          boolean thinkingEnabled, String reasoningEffort, boolean streamEnabled) {
    }

    public static synchronized void load() {
        // Every call after the first returns here, so edits made to the file while running are not
        // picked up.
        if (root != null) return;
        try {
            Files.createDirectories(FILE.getParent());
            JsonObject defaults = createDefaults();
            boolean changed = false;
            if (Files.exists(FILE)) {
                root = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject();
                // Values already in the file are kept even when they differ from the defaults;
                // only absent keys are added.
                changed = mergeMissing(root, defaults);
            } else {
                root = defaults;
                changed = true;
            }
            // The file is written only when something was added, so an up-to-date file is left
            // untouched.
            if (changed) save();
        } catch (Exception e) {
            // Any failure lands here, including a non-object top level or a failed save, and
            // replaces root with in-memory defaults without touching the file.
            System.err.println("[Spore AI] 无法读取 ai_models.json，使用内置默认配置：" + e.getMessage());
            root = createDefaults();
        }
    }

    /**
     * Recursively copies absent keys from defaults into target and returns true if anything was
     * added. It descends only where both sides hold objects. Example: a file with
     * {"deepseek":{"maxTokens":4096}} keeps 4096, gains the other six deepseek keys and the other
     * three providers, and returns true.
     */
    private static boolean mergeMissing(JsonObject target, JsonObject defaults) {
        boolean changed = false;
        for (String key : defaults.keySet()) {
            if (!target.has(key)) {
                // The default is deep-copied so later edits to root cannot alias the defaults
                // tree.
                target.add(key, defaults.get(key).deepCopy());
                changed = true;
            } else if (target.get(key).isJsonObject() && defaults.get(key).isJsonObject()) {
                changed |= mergeMissing(target.getAsJsonObject(key), defaults.getAsJsonObject(key));
            }
        }
        return changed;
    }

    private static JsonObject createDefaults() {
        JsonObject result = new JsonObject();
        result.add("deepseek", profile(8, 30, 2048, 0.7, false, "none", false));
        result.add("zhipu", profile(8, 30, 2048, 0.7, false, "none", false));

        // volcengine carries a nested "models" map whose entries override provider values for one
        // model name.
        JsonObject volcengine = profile(8, 30, 1024, 0.8, false, "none", false);
        JsonObject volcModels = new JsonObject();
        volcModels.add("doubao-seed-character-260628", profile(8, 20, 1024, 0.8, false, "none", false));
        volcengine.add("models", volcModels);
        result.add("volcengine", volcengine);

        result.add("openai_compatible", profile(8, 30, 2048, 0.7, false, "none", false));
        return result;
    }

    /**
     * The seven keys written here are the ones get reads back into Profile.
     */
    private static JsonObject profile(int connect, int request, int maxTokens, double temperature,
                                      boolean thinking, String reasoning, boolean stream) {
        JsonObject o = new JsonObject();
        o.addProperty("connectTimeoutSeconds", connect);
        o.addProperty("requestTimeoutSeconds", request);
        o.addProperty("maxTokens", maxTokens);
        o.addProperty("temperature", temperature);
        o.addProperty("thinkingEnabled", thinking);
        o.addProperty("reasoningEffort", reasoning);
        o.addProperty("streamEnabled", stream);
        return o;
    }

    public static Profile get(String provider) {
        return get(provider, null);
    }

    public static Profile get(String provider, String model) {
        load();
        // An unknown provider name, or one whose value is not an object, is served with
        // openai_compatible settings.
        JsonObject providerObject = root.has(provider) && root.get(provider).isJsonObject()
                ? root.getAsJsonObject(provider)
                : root.getAsJsonObject("openai_compatible");
        JsonObject selected = providerObject;
        // A blank or unknown model name, or a provider without a "models" object, leaves the
        // provider object selected.
        if (model != null && !model.isBlank() && providerObject.has("models")
                && providerObject.get("models").isJsonObject()) {
            JsonObject models = providerObject.getAsJsonObject("models");
            if (models.has(model) && models.get(model).isJsonObject()) {
                selected = models.getAsJsonObject(model);
            }
        }
        // With the defaults, volcengine plus its listed model gives requestTimeoutSeconds 20; any
        // other model name gives 30.
        return new Profile(
                intValue(selected, "connectTimeoutSeconds", intValue(providerObject, "connectTimeoutSeconds", 8)),
                intValue(selected, "requestTimeoutSeconds", intValue(providerObject, "requestTimeoutSeconds", 30)),
                intValue(selected, "maxTokens", intValue(providerObject, "maxTokens", 2048)),
                doubleValue(selected, "temperature", doubleValue(providerObject, "temperature", 0.7)),
                booleanValue(selected, "thinkingEnabled", booleanValue(providerObject, "thinkingEnabled", false)),
                stringValue(selected, "reasoningEffort", stringValue(providerObject, "reasoningEffort", "none")),
                booleanValue(selected, "streamEnabled", booleanValue(providerObject, "streamEnabled", false))
        );
    }

    private static int intValue(JsonObject object, String key, int fallback) {
        // Only an absent key uses the fallback; a present non-numeric value makes get throw.
        return object.has(key) ? object.get(key).getAsInt() : fallback;
    }

    private static double doubleValue(JsonObject object, String key, double fallback) {
        return object.has(key) ? object.get(key).getAsDouble() : fallback;
    }

    private static boolean booleanValue(JsonObject object, String key, boolean fallback) {
        // Non-primitive values such as null or objects fall back. A primitive like 1 or "yes"
        // reads as false.
        return object.has(key) && object.get(key).isJsonPrimitive()
                ? object.get(key).getAsBoolean()
                : fallback;
    }

    private static String stringValue(JsonObject object, String key, String fallback) {
        return object.has(key) ? object.get(key).getAsString() : fallback;
    }

    private static void save() throws IOException {
        // Overwrites the whole file with root, keeping any extra keys a user added.
        Files.writeString(FILE, GSON.toJson(root), StandardCharsets.UTF_8);
    }
}
