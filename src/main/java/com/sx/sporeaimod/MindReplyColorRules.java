/*
 * Picks a mind's reply color from its own override, then from the global setting, and uses
 * LIGHT_PURPLE when both are null; parseOverride turns stored text into such an override.
 */
package com.sx.sporeaimod;

import java.util.Locale;

/** 将单个 MindId 的回复颜色覆盖与全局设置解析为唯一生效颜色。 */
public final class MindReplyColorRules {

    private MindReplyColorRules() {
    }

    public static HiveConfig.MindReplyColor resolve(
            HiveConfig.MindReplyColor exactMindOverride,
            HiveConfig.MindReplyColor globalDefault) {
        if (exactMindOverride != null) {
            return exactMindOverride;
        }
        // LIGHT_PURPLE applies only when there is no override and no global default.
        return globalDefault == null ? HiveConfig.MindReplyColor.LIGHT_PURPLE : globalDefault;
    }

    /** 将“跟随全局”及无法识别的值编码为 null。 */
    public static HiveConfig.MindReplyColor parseOverride(String raw) {
        if (raw == null || raw.isBlank() || "GLOBAL".equalsIgnoreCase(raw)) {
            return null;
        }
        try {
            // The text is trimmed and upper-cased with the root locale, so " red " matches a
            // constant named RED if one exists.
            return HiveConfig.MindReplyColor.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
