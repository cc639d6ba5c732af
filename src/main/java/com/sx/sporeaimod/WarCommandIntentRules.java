/*
 * Turns free-form player chat into war decisions. The text becomes either a declare-war request or
 * confirmation (classify), a yes-style reply to a pending prompt (isPendingConfirmation), or a
 * battlefield order (orderIntent). Each path trims the text and rejects null, blank, ceasefire and
 * question-like input before matching fixed keyword lists, so a negated, questioning or past-tense
 * mention of war or the core yields no intent. Keyword checks run in a fixed order and the first
 * match decides, so reordering them changes results.
 */
package com.sx.sporeaimod;

public final class WarCommandIntentRules {

    private WarCommandIntentRules() {
    }

    public enum Kind { REQUEST, CONFIRMATION, NONE }

    /**
     * Null, blank and ceasefire text give NONE before any war keyword is checked, so ceasefire
     * wording wins even when a war word also appears.
     */
    public static Kind classify(String text) {
        if (text == null) {
            return Kind.NONE;
        }
        final String value = text.trim();
        if (value.isEmpty()) {
            return Kind.NONE;
        }
        if (containsCeasefireIntent(value)) {
            return Kind.NONE;
        }

        final boolean questionLike = looksLikeQuestion(value);
        // A war request needs the standalone declare-war word, or the start-war word together with
        // one of the two direction words.
        final boolean warIntent = value.contains("宣战")
                || ((value.contains("向") || value.contains("对")) && value.contains("开战"));
        if (!warIntent) {
            return Kind.NONE;
        }
        // Questions, past or reported statements, and a negation word directly before a war or
        // direction word (optionally with the "again" character between) all cancel the intent.
        if (questionLike || looksLikeHistoricalOrObservationalWarStatement(value)
                || value.matches("(?s).*(不要|不许|禁止|别|不准|不能|不可以|不想|不用|不必|勿)再?(向|对|宣战|开战).*")) {
            return Kind.NONE;
        }

        // The same sentence carrying a confirm word is treated as the player's confirmation rather
        // than a fresh request.
        final boolean confirmation = value.contains("确定") || value.contains("确认");
        return confirmation ? Kind.CONFIRMATION : Kind.REQUEST;
    }


    public record OrderIntent(com.sx.sporeaimod.WarPlayerAction action, String targetQuery) {
        /**
         * Null parts are normalized so callers never see a null action or target.
         */
        public OrderIntent {
            action = action == null ? com.sx.sporeaimod.WarPlayerAction.RESUME_AUTONOMOUS : action;
            targetQuery = targetQuery == null ? "" : targetQuery;
        }
    }

    /**
     * Returns null, not an empty intent, whenever the text is not an order. War and ceasefire
     * wording is left to classify, and question-like text is rejected.
     */
    public static OrderIntent orderIntent(String text) {
        if (text == null) {
            return null;
        }
        final String value = text.trim();
        if (value.isEmpty()) {
            return null;
        }
        if (value.contains("宣战") || value.contains("开战")) {
            return null;
        }
        if (value.contains("停战") || value.contains("停火") || value.contains("休战")) {
            return null;
        }
        if (looksLikeQuestion(value)) {
            return null;
        }
        // Matching is on the compacted text with one leading polite prefix removed, so "请 取消核心突袭。"
        // becomes "取消核心突袭" and cancels a core raid. Any extra words break the exact match.
        final String cancelCompact = compact(value);
        final String cancelRequest = cancelCompact.startsWith("请") ? cancelCompact.substring(1) : cancelCompact;
        if (cancelRequest.equals("取消核心突袭") || cancelRequest.equals("停止核心突袭")) {
            return new OrderIntent(com.sx.sporeaimod.WarPlayerAction.CANCEL_CORE_RAID, "");
        }
        // Core mentions combined with negation, questions or recollection are not orders.
        if (containsAny(value, "核心", "本体")
                && (containsAny(value, "不要", "不许", "禁止", "别", "不允许",
                "不能", "是否", "是不是", "吗", "取消", "停止")
                || containsAny(value, "我记得", "听说", "看到", "发现",
                "上次", "之前", "正在", "已经"))) {
            return null;
        }
        // The whole trimmed text is kept as the target query for the caller to resolve.
        final com.sx.sporeaimod.WarPlayerAction action = classifyAction(value);
        if (action == null) {
            return null;
        }
        return new OrderIntent(action, value);
    }

    /**
     * The first matching rule wins. For example, core plus raid wording gives CORE_RAID before the
     * broader PRIORITIZE_CORE rule, and raid wording without the core falls through to
     * RAID_SUPPLY. Returns null when nothing matches.
     */
    private static com.sx.sporeaimod.WarPlayerAction classifyAction(String value) {
        if (containsAny(value, "恢复自主", "自主行动", "自己决定", "自由发挥", "自主决定")) {
            return com.sx.sporeaimod.WarPlayerAction.RESUME_AUTONOMOUS;
        }
        if (containsAny(value, "核心", "本体") && value.contains("突袭")) {
            return com.sx.sporeaimod.WarPlayerAction.CORE_RAID;
        }
        if (containsAny(value, "优先核心", "直取核心", "打核心", "攻核心")
                || (containsAny(value, "核心", "本体")
                && containsAny(value, "进攻", "攻击", "攻打", "击杀", "摧毁", "直取", "突袭"))) {
            return com.sx.sporeaimod.WarPlayerAction.PRIORITIZE_CORE;
        }
        if (containsAny(value, "拒绝投降", "不接受投降")) {
            return com.sx.sporeaimod.WarPlayerAction.REJECT_SURRENDER;
        }
        if (containsAny(value, "允许灾变", "可以灾变", "准许灾变", "能灾变")) {
            // A permit phrase preceded by a negation flips the result. For example, "不允许灾变"
            // contains "允许灾变", but the regex sees "不" before it and gives FORBID_CALAMITY.
            return value.matches("(?s).*(不|别|禁止|勿)[要再]?(允许|可以|准许|能)灾变.*")
                    ? com.sx.sporeaimod.WarPlayerAction.FORBID_CALAMITY
                    : com.sx.sporeaimod.WarPlayerAction.PERMIT_CALAMITY;
        }
        if (containsAny(value, "禁止灾变", "不许灾变", "不要灾变", "别用灾变", "别灾变")) {
            return com.sx.sporeaimod.WarPlayerAction.FORBID_CALAMITY;
        }
        if (containsAny(value, "和谈", "谈判", "求和", "议和")) {
            return com.sx.sporeaimod.WarPlayerAction.REQUEST_NEGOTIATION;
        }
        if (containsAny(value, "撤退", "后撤", "退兵", "先退")) {
            return com.sx.sporeaimod.WarPlayerAction.RETREAT_REGROUP;
        }
        if (containsAny(value, "集结", "集合", "会合", "汇合", "集中到")) {
            return com.sx.sporeaimod.WarPlayerAction.ASSEMBLE;
        }
        if (containsAny(value, "侦察", "侦查", "打探", "探察")) {
            return com.sx.sporeaimod.WarPlayerAction.SCOUT;
        }
        if (containsAny(value, "增援", "支援", "补充兵力", "防守", "防御", "守住")) {
            return com.sx.sporeaimod.WarPlayerAction.DEFEND_NODE;
        }
        if (containsAny(value, "突袭", "袭击", "偷袭", "劫营")) {
            return com.sx.sporeaimod.WarPlayerAction.RAID_SUPPLY;
        }
        if (containsAny(value, "攻占", "占领", "夺取", "攻下", "拿下", "攻克")) {
            return com.sx.sporeaimod.WarPlayerAction.CAPTURE_NODE;
        }
        return null;
    }

    /**
     * Exact match only after compacting, so "确认！" counts but "确认一下" does not.
     */
    static boolean isPendingConfirmation(String text) {
        if (text == null) {
            return false;
        }
        final String value = compact(text);
        return switch (value) {
            case "没错", "确认", "确定", "是", "对", "动手", "开打", "就这么办",
                    "打吧", "就她", "就他", "就它", "就这个", "就这个心智" -> true;
            default -> false;
        };
    }

    private static boolean containsCeasefireIntent(String value) {
        return value.contains("停战") || value.contains("停火")
                || value.contains("休战") || value.contains("和谈");
    }

    /**
     * Only a trailing question mark or one of two question words counts. A question mark in the
     * middle of the text is ignored.
     */
    private static boolean looksLikeQuestion(String value) {
        return value.endsWith("?") || value.endsWith("？")
                || value.contains("哪个") || value.contains("为什么");
    }

    /**
     * Any reporting or recollection word makes the text non-actionable. War words count only
     * alongside past-tense or "since" forms.
     */
    private static boolean looksLikeHistoricalOrObservationalWarStatement(String value) {
        if (containsAny(value, "是不是", "是否", "我记得", "听说",
                "看到", "发现", "原来")) {
            return true;
        }
        if (containsAny(value, "宣战过", "开战过", "宣战之后", "开战之后",
                "宣战以后", "开战以后")) {
            return true;
        }
        if (value.contains("上次") && (value.contains("宣战") || value.contains("开战"))) {
            return true;
        }
        return value.contains("已经")
                && (value.contains("宣战了") || value.contains("开战了"));
    }

    /**
     * Plain substring search with no word boundaries, so a short term also matches inside longer
     * words.
     */
    private static boolean containsAny(String value, String... terms) {
        for (final String term : terms) {
            if (value.contains(term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every whitespace character and the common full-width and ASCII punctuation marks,
     * not only those at the ends. Other characters are kept.
     */
    private static String compact(String value) {
        return value.trim()
                .replace(" ", "")
                .replace("\t", "")
                .replace("\r", "")
                .replace("\n", "")
                .replace("，", "")
                .replace("。", "")
                .replace("！", "")
                .replace("？", "")
                .replace(",", "")
                .replace(".", "")
                .replace("!", "")
                .replace("?", "");
    }
}
