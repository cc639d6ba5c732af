package com.sx.sporeaimod.ai;

/**
 * An independent provider target is complete only when preset, API URL, API key and model are all set.
 */
public final class MindAIIndependentProviderRules {
    private MindAIIndependentProviderRules() {
    }

    public static boolean isComplete(AIProviderTarget target) {
        return target != null
                && !target.providerPreset().isBlank()
                && !target.apiUrl().isBlank()
                && !target.apiKey().isBlank()
                && !target.model().isBlank();
    }

    public static String incompleteMessage() {
        return "独立 AI 配置不完整：请检查供应商、API 地址、API Key 与模型。";
    }
}
