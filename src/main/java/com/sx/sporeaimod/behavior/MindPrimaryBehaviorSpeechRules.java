/*
 * Decides which primary behavior, if any, a chat message asks for, using plain substring checks on
 * fixed phrases. Messages about the past, explanation or capability questions, and messages aimed
 * at summoned helpers yield empty first. Otherwise harvest and plant are tested, then standby,
 * then follow, and the first match wins.
 */
package com.sx.sporeaimod.behavior;

import java.util.Locale;
import java.util.Optional;

public final class MindPrimaryBehaviorSpeechRules {
    private MindPrimaryBehaviorSpeechRules() {
    }

    public static Optional<MindPrimaryBehavior> resolve(String message) {
        var text = normalize(message);
        if (text.isBlank() || isPastOrExplanation(text) || targetsSummonedHelpers(text)) {
            return Optional.empty();
        }

        // Crank-operating messages are filtered out here so their verbs cannot reach any later
        // check.
        if (text.contains("曲柄") && matches(text, "摇", "转", "操作")) {
            return Optional.empty();
        }

        var plant = matchesUnnegated(text, "种地", "种植", "播种");
        var harvest = matchesUnnegated(text, "收获", "收割");
        // A message that asks to both plant and harvest is treated as ambiguous and yields no
        // behavior.
        if (plant && harvest) {
            return Optional.empty();
        }
        if (harvest) {
            return Optional.of(MindPrimaryBehavior.HARVEST);
        }
        if (plant) {
            return Optional.of(MindPrimaryBehavior.PLANT);
        }
        // Standby is tested before follow with plain matching, so a phrase such as "不要跟着我", which
        // contains "跟着我", resolves to STANDBY.
        if (matches(text, "待命", "原地等", "在这里等", "休息吧", "别跟着我", "不要跟着我")) {
            return Optional.of(MindPrimaryBehavior.STANDBY);
        }
        if (matchesUnnegated(text, "到我身边", "到我这里", "到我这边", "来我身边", "过来", "来我这里", "跟着我", "跟随我", "跟我走")) {
            return Optional.of(MindPrimaryBehavior.FOLLOW);
        }
        return Optional.empty();
    }

    private static boolean isPastOrExplanation(String text) {
        if (matches(text, "刚才", "刚刚", "之前", "上次", "曾经")) {
            return true;
        }
        if (matches(text, "是什么", "什么意思", "有什么用", "怎么用", "如何用", "为什么")) {
            return true;
        }
        // A capability question only counts as a question when no explicit request word is also
        // present.
        var capabilityQuestion = matches(text, "你会", "会不会", "你能", "能不能", "可不可以");
        var explicitRequest = matches(text, "请", "让心智娘", "让你", "开始", "去", "现在");
        return capabilityQuestion && !explicitRequest;
    }

    private static boolean targetsSummonedHelpers(String text) {
        // Helper words are ignored when the message also addresses this mind directly.
        return matches(text, "子体", "它们", "他们", "那些怪物", "这些怪物")
                && !matches(text, "心智娘", "让你", "你过来", "你来我");
    }

    private static boolean matches(String text, String... terms) {
        for (var term : terms) {
            if (text.contains(term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every occurrence of every term is tried, so one negated occurrence does not hide a later
     * unnegated one.
     */
    private static boolean matchesUnnegated(String text, String... terms) {
        for (var term : terms) {
            var index = text.indexOf(term);
            while (index >= 0) {
                if (!isNegated(text, index)) {
                    return true;
                }
                index = text.indexOf(term, index + 1);
            }
        }
        return false;
    }

    private static boolean isNegated(String text, int index) {
        var prefix = text.substring(0, index).trim();
        // The trimmed prefix must end in a negator, optionally followed by 去 or 再; for "别去种地" the
        // prefix "别去" matches.
        return prefix.matches("(?s).*(别|不要|不用|不许|不准|不必)[去再]?$");
    }

    private static String normalize(String message) {
        // A null message becomes blank, which resolve treats as no behavior.
        return message == null
                ? ""
                : message.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }
}
