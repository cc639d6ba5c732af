package com.sx.sporeaimod.ai;

import java.util.Locale;
import java.util.Map;

/**
 * Default API URL and model of each provider preset. Keys are the editor's lower-case presets
 * (deepseek, zhipu, volcengine, openai, gemini, qwen); the HiveConfig.AIProviderPreset names
 * (ZHIPU_GLM, VOLCENGINE_DOUBAO, GOOGLE_GEMINI, ALIBABA_QWEN, ...) are accepted too, in any case.
 * Unknown keys, custom and auto give "".
 */
public final class MindAIProviderPresetDefaults {
    private record Preset(String apiUrl, String model) {
    }

    private static final Map<String, Preset> PRESETS = Map.of(
            "deepseek", new Preset("https://api.deepseek.com/chat/completions", "deepseek-chat"),
            "zhipu", new Preset("https://open.bigmodel.cn/api/paas/v4/chat/completions", "glm-5.2"),
            // The Volcengine provider appends /chat/completions itself.
            "volcengine", new Preset("https://ark.cn-beijing.volces.com/api/v3", "doubao-seed-character-260628"),
            "openai", new Preset("https://api.openai.com/v1/chat/completions", "gpt-5-mini"),
            "gemini", new Preset("https://generativelanguage.googleapis.com/v1beta/openai/chat/completions", "gemini-3.7-flash"),
            "qwen", new Preset("https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions", "qwen-plus")
    );

    private MindAIProviderPresetDefaults() {
    }

    public static String apiUrl(String presetKey) {
        Preset preset = find(presetKey);
        return preset == null ? "" : preset.apiUrl();
    }

    public static String model(String presetKey) {
        Preset preset = find(presetKey);
        return preset == null ? "" : preset.model();
    }

    private static Preset find(String presetKey) {
        String key = presetKey == null ? "" : presetKey.trim().toLowerCase(Locale.ROOT);
        return PRESETS.get(switch (key) {
            case "zhipu_glm" -> "zhipu";
            case "volcengine_doubao", "doubao" -> "volcengine";
            case "google_gemini" -> "gemini";
            case "alibaba_qwen" -> "qwen";
            default -> key;
        });
    }
}
