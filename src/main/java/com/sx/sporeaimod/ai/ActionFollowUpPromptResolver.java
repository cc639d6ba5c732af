/*
 * Decides, from the recent-conversation section of a dialogue prompt, whether the player's latest
 * line answers a question the mind just asked about an action. detect finds the last 玩家： line and
 * requires that the nearest speaker line before it is the mind's. It then checks that this turn
 * reads as a question and maps it, or up to eight lines above it, to an AIActionCapability.
 * Finally it returns that capability only when PendingActionIntentRules.resolve reports
 * usedPending, and null otherwise.
 */
package com.sx.sporeaimod.ai;

/**
 * 从提示词的最近对话中检测“心智上一句追问、现在玩家补参数”的形态；
 * 当前句仍必须通过 PendingActionIntentRules 的续接判定，
 * 能力词残留和栈位置都不能单独授权执行。
 */
public final class ActionFollowUpPromptResolver {
    /**
     * The conversation is the text between these two markers; if the memory marker is absent, it
     * runs to the end of the prompt.
     */
    private static final String CONVERSATION_MARKER = "========== 最近对话 ==========";
    private static final String MEMORY_MARKER = "========== 长期记忆 ==========";
    private static final String BACKGROUND_DIALOGUE_ONLY_MARKER = "【后台心智 dialogue-only 强制边界】";
    /**
     * How many lines above the mind's question are searched for a capability word when the
     * question itself names none.
     */
    private static final int CONTEXT_SCAN_LINES = 8;

    private ActionFollowUpPromptResolver() {
    }

    public static AIActionCapability detect(String prompt, AIRequestOptions options) {
        if (prompt == null || prompt.isBlank() || options == null
                || options.route() != AIRequestRoute.DIALOGUE) {
            return null;
        }

        // 提示词带有 dialogue-only 边界时不续接任何动作。
        if (prompt.contains(BACKGROUND_DIALOGUE_ONLY_MARKER)) {
            return null;
        }

        String conversation = section(prompt, CONVERSATION_MARKER, MEMORY_MARKER);
        if (conversation.isBlank()) {
            return null;
        }
        // \R splits on any line-break style, so CRLF prompts yield the same lines.
        String[] lines = conversation.split("\\R");
        int currentPlayerIndex = findLatestPlayerLine(lines);
        if (currentPlayerIndex < 0) {
            return null;
        }
        String currentPlayer = playerText(lines[currentPlayerIndex]);
        if (currentPlayer.isBlank()) {
            return null;
        }

        // The search starts just above the current player line. If a player line comes first, it
        // returns -1, so a player line following another player line never counts as answering a
        // question.
        int previousHiveIndex = findPreviousHiveLine(lines, currentPlayerIndex - 1);
        if (previousHiveIndex < 0) {
            return null;
        }
        // Collects the mind's turn, including any unlabelled continuation lines, up to the current
        // player line.
        String previousHive = hiveTurnText(lines, previousHiveIndex, currentPlayerIndex);
        if (!looksLikeFollowUpQuestion(previousHive)) {
            return null;
        }

        // The fallback scans upward, nearest line first, and stops at the first line that names a
        // capability. Speaker prefixes of either side are stripped, so an earlier player line can
        // also supply the capability.
        AIActionCapability capability = capabilityMentionedBy(previousHive);
        if (capability == null) {
            int minIndex = Math.max(0, previousHiveIndex - CONTEXT_SCAN_LINES);
            for (int i = previousHiveIndex - 1; i >= minIndex; i--) {
                String line = lines[i].trim();
                if (line.isBlank()) {
                    continue;
                }
                String text = stripSpeaker(line);
                capability = capabilityMentionedBy(text);
                if (capability != null) {
                    break;
                }
            }
        }
        if (capability == null) {
            return null;
        }

        // 只复用已有门禁判断当前句是否是目标/数量补充。
        PendingActionIntentRules.Resolution resolution = PendingActionIntentRules.resolve(
                PromptRouteDecision.dialogue(), capability, true, currentPlayer);
        // The capability is returned only if resolve, given it as a pending action together with
        // the current player text, reports that it used the pending action.
        return resolution.usedPending() ? capability : null;
    }

    /**
     * Uses the same lookup as detect, returning an empty string when there is no conversation
     * section or no player line.
     */
    static String currentPlayerText(String prompt) {
        String conversation = section(prompt, CONVERSATION_MARKER, MEMORY_MARKER);
        if (conversation.isBlank()) {
            return "";
        }
        String[] lines = conversation.split("\\R");
        int index = findLatestPlayerLine(lines);
        return index < 0 ? "" : playerText(lines[index]);
    }

    /**
     * Checks run in order and the first hit wins, which matters where terms overlap. 附魔师 is tested
     * before 附魔, so a line about an enchanter maps to SUMMON rather than ENCHANT. Lower-casing
     * lets BOSS or Buff match the ASCII terms.
     */
    private static AIActionCapability capabilityMentionedBy(String text) {
        String lower = text == null ? "" : text.toLowerCase();
        if (containsAny(lower, "附魔师", "祭祀体", "祭祀者", "献祭体")) {
            return AIActionCapability.SUMMON;
        }
        if (containsAny(lower, "灾厄", "boss")) {
            return AIActionCapability.CALAMITY;
        }
        if (containsAny(lower, "猎杀谁", "暗杀谁", "猎杀玩家", "暗杀玩家", "哪个玩家", "杀掉玩家")) {
            return AIActionCapability.ASSASSINATE;
        }
        if (containsAny(lower, "抓什么", "哪种动物", "什么猎物", "抓动物", "抓猪", "抓牛", "抓羊")) {
            return AIActionCapability.CATCH_ANIMAL;
        }
        if (containsAny(lower, "什么物品", "要什么东西", "想吃什么", "要吃什么", "给我吃", "给我食物", "饿了")) {
            return AIActionCapability.ITEM;
        }
        if (containsAny(lower, "buff", "增益", "状态效果", "药水效果")) {
            return AIActionCapability.BUFF;
        }
        if (containsAny(lower, "附魔", "附上", "附魔书", "锋利", "经验修补")) {
            return AIActionCapability.ENCHANT;
        }
        if (containsAny(lower, "召唤", "派哪", "哪一种子体", "哪种子体", "什么子体",
                "哪种单位", "什么单位", "保镖", "援军", "部署")) {
            return AIActionCapability.SUMMON;
        }
        return null;
    }

    /**
     * A question mark, full-width or ASCII, or any one interrogative word is enough; which action
     * is meant is decided elsewhere.
     */
    private static boolean looksLikeFollowUpQuestion(String text) {
        return text.contains("？") || text.contains("?") || containsAny(text,
                "什么", "哪种", "哪一个", "哪个", "哪只", "几只", "多少", "几级", "多少级",
                "数量", "谁", "哪位", "目标", "要哪", "想要", "需要哪", "具体");
    }

    private static int findLatestPlayerLine(String[] lines) {
        for (int i = lines.length - 1; i >= 0; i--) {
            if (lines[i].trim().startsWith("玩家：")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Both the 心智： and 心智娘： prefixes mark the mind's lines.
     */
    private static int findPreviousHiveLine(String[] lines, int from) {
        for (int i = from; i >= 0; i--) {
            String line = lines[i].trim();
            if (line.startsWith("心智：") || line.startsWith("心智娘：")) {
                return i;
            }
            if (line.startsWith("玩家：")) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Skips blank lines, joins the rest with single spaces, and stops early at any speaker prefix.
     */
    private static String hiveTurnText(String[] lines, int hiveStart, int untilExclusive) {
        StringBuilder text = new StringBuilder(hiveText(lines[hiveStart]));
        for (int i = hiveStart + 1; i < untilExclusive; i++) {
            String line = lines[i].trim();
            if (line.isBlank()) {
                continue;
            }
            if (line.startsWith("玩家：") || line.startsWith("心智：")
                    || line.startsWith("心智娘：")) {
                break;
            }
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(line);
        }
        return text.toString();
    }

    private static String playerText(String line) {
        String trimmed = line == null ? "" : line.trim();
        return trimmed.startsWith("玩家：") ? trimmed.substring("玩家：".length()).trim() : "";
    }

    /**
     * Cuts at the first full-width colon only; an ASCII colon stays in the text, and a line
     * without a full-width colon is returned whole.
     */
    private static String hiveText(String line) {
        String trimmed = line == null ? "" : line.trim();
        int colon = trimmed.indexOf('：');
        return colon >= 0 ? trimmed.substring(colon + 1).trim() : trimmed;
    }

    private static String stripSpeaker(String line) {
        String trimmed = line == null ? "" : line.trim();
        int colon = trimmed.indexOf('：');
        return colon >= 0 ? trimmed.substring(colon + 1).trim() : trimmed;
    }

    /**
     * Returns the trimmed text after the start marker, or an empty string when the start marker is
     * missing.
     */
    private static String section(String text, String startMarker, String endMarker) {
        int start = text.indexOf(startMarker);
        if (start < 0) {
            return "";
        }
        start += startMarker.length();
        int end = text.indexOf(endMarker, start);
        if (end < 0) {
            end = text.length();
        }
        return text.substring(start, end).trim();
    }

    /**
     * These are plain case-sensitive substring checks; capabilityMentionedBy lower-cases its text
     * first so that the ASCII terms match.
     */
    private static boolean containsAny(String text, String... terms) {
        for (String term : terms) {
            if (text.contains(term)) {
                return true;
            }
        }
        return false;
    }
}
