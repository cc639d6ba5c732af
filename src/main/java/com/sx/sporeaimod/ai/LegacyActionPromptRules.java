/*
 * Inserts a block of legacy field-usage rules into an action prompt just before its final-output
 * marker. The block lists a rule only for the fields whose quoted names appear in the schema
 * section. That section runs from the marker to the next "==========" line or to the end of the
 * prompt. The compat header marks an augmented prompt, so calling augment again does nothing.
 */
package com.sx.sporeaimod.ai;

public final class LegacyActionPromptRules {
    private static final String OUTPUT_MARKER = "【最终输出】";
    private static final String COMPAT_MARKER = "========== 【旧版动作字段兼容】 ==========";

    private LegacyActionPromptRules() {
    }

    public static String augment(String prompt) {
        // Null, blank, or already augmented prompts are returned as given.
        if (prompt == null || prompt.isBlank() || prompt.contains(COMPAT_MARKER)) return prompt;
        int output = prompt.indexOf(OUTPUT_MARKER);
        if (output < 0) return prompt;
        String schema = schemaSection(prompt, output);
        // A schema whose only action field is "ask" still gets the header and general rule,
        // because no per-field line exists for ask.
        if (!containsAnyActionField(schema)) return prompt;
        StringBuilder rules = new StringBuilder("\n").append(COMPAT_MARKER).append('\n');
        rules.append("这些字段沿用旧版玩法语义；新版路由只裁剪无关字段，不改变已有执行机制。缺少必要参数时，先用 response 追问一个最关键参数，并把对应执行字段保持为空/false；绝不能先答应‘已经完成’。\n");
        if (has(schema, "\"unit\"")) rules.append("- unit/count：普通战斗子体。unit 必须是本次白名单候选中的精确 spore:* ID，count 默认1；没有候选或玩家没说清兵种时先追问。\n");
        if (has(schema, "\"wish_summon_enchanter\"")) rules.append("- wish_summon_enchanter：玩家明确要‘附魔师’时设 true，并保持 unit 为空；这是旧版功能性子体，不要用战斗单位冒充。\n");
        if (has(schema, "\"wish_summon_sacrificer\"")) rules.append("- wish_summon_sacrificer：玩家明确要‘祭祀体/祭祀者’或要求进行献祭准备时设 true，并保持 unit 为空。\n");
        if (has(schema, "\"wish_item\"")) rules.append("- wish_item/wish_item_count：填写精确物品资源 ID（如 minecraft:diamond）与数量；若玩家只说‘给我东西’而没有物品名，先追问。\n");
        if (has(schema, "\"wish_buff\"")) rules.append("- wish_buff/wish_buff_level：沿用旧版增益名：speed/迅捷、strength/力量、resistance/抗性、regeneration/恢复、water_breathing/水肺、night_vision/夜视、haste/急迫、absorption/吸收。\n");
        if (has(schema, "\"wish_enchant_id\"")) rules.append("- wish_enchant_id/wish_enchant_level：填写精确附魔资源 ID（例如经验修补=minecraft:mending）和等级（至少1）。缺少附魔名或等级时先追问，不要凭空猜测。字段填写成功后服务器会生成或复用当前心智的附魔师；告诉玩家拿着要强化的装备右击附魔师完成注入，不要声称已经直接附上。\n");
        if (has(schema, "\"wish_calamity\"")) rules.append("- wish_calamity：填写本次白名单候选中的精确 spore:* 灾厄 ID；环境限制仍由服务器最终校验。\n");
        if (has(schema, "\"wish_assassinate\"")) rules.append("- wish_assassinate：填写玩家明确指定的在线玩家名；目标不明确时先追问，不得自行挑人。\n");
        if (has(schema, "\"wish_catch_animal\"")) rules.append("- wish_catch_animal：填写精确 minecraft:* 动物实体 ID。索要食物时仍可沿用旧版‘直接给熟食/派子体抓猎物’两条路径。\n");
        if (has(schema, "\"recall_helpers\"")) rules.append("- recall_helpers：玩家明确要求撤退、遣散、收回附近子体时设 true。\n");
        if (has(schema, "\"meta_decision\"")) rules.append("- meta_decision：普通动作保持 NONE；只有玩家明确要求你问好/卖萌并触发旧版 Ciallo 互动时才填 CIALLO。\n");
        // Placing the rules before the marker keeps the output instructions and schema last in the
        // prompt.
        return prompt.substring(0, output) + rules + "\n" + prompt.substring(output);
    }

    private static String schemaSection(String prompt, int outputStart) {
        // The search starts past the marker, so the section boundary found is the next one after
        // the schema rather than anything earlier.
        int nextSection = prompt.indexOf("==========", outputStart + OUTPUT_MARKER.length());
        if (nextSection < 0) nextSection = prompt.length();
        return prompt.substring(outputStart, nextSection);
    }

    private static boolean containsAnyActionField(String schema) {
        return has(schema, "\"unit\"") || has(schema, "\"wish_item\"") || has(schema, "\"wish_buff\"")
                || has(schema, "\"wish_enchant_id\"")
                || has(schema, "\"wish_calamity\"") || has(schema, "\"wish_assassinate\"")
                || has(schema, "\"wish_catch_animal\"") || has(schema, "\"wish_summon_enchanter\"")
                || has(schema, "\"wish_summon_sacrificer\"") || has(schema, "\"recall_helpers\"")
                || has(schema, "\"ask\"");
    }

    private static boolean has(String text, String needle) {
        // Needles include the surrounding quotes, so "\"wish_item\"" does not match a field named
        // wish_item_count.
        return text != null && text.contains(needle);
    }
}
