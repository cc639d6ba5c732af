/*
 * Decides, per player message, whether a pending action transaction can turn a dialogue-routed
 * turn into an action turn for that transaction's capability. resolve is called with the base
 * route and the current transaction; afterModelResponse is called once the model has replied.
 * afterModelResponse opens a transaction when an action reply asked a question instead of carrying
 * a payload, and inferStage sets which parameter it waits for. No state is held here: the caller
 * passes the transaction in and must store whatever Resolution.nextTransaction returns, where null
 * means drop it.
 */
package com.sx.sporeaimod.ai;

import java.util.Set;

/**
 * Decides whether player text can fill the parameter a pending action transaction is waiting for.
 *
 * <p>Long, unrelated, social or explicitly cancelled input drops the pending transaction and keeps the base route.
 */
public final class PendingActionTransactionRules {

    /**
     * nextTransaction is null whenever the pending transaction should be discarded; usedPending is
     * true only on the path that reroutes to the pending capability.
     */
    public record Resolution(PromptRouteDecision decision,
                             PendingActionTransaction nextTransaction,
                             boolean usedPending) {}

    /**
     * Both resolve and afterModelResponse reject any capability outside this set, so only these
     * can ever have a follow-up transaction.
     */
    private static final Set<AIActionCapability> PARAMETERIZED = Set.of(
            AIActionCapability.SUMMON, AIActionCapability.ITEM, AIActionCapability.BUFF,
            AIActionCapability.ENCHANT, AIActionCapability.CALAMITY, AIActionCapability.ASSASSINATE,
            AIActionCapability.CATCH_ANIMAL);
    private static final String[] CANCEL_TERMS = {"算了", "不用了", "取消", "不要了", "先不", "没事了", "停下", "别弄了"};
    /**
     * All term lists are matched as substrings of the normalized text by containsAny, so a term
     * also matches inside a longer word.
     */
    private static final String[] EXPLANATION_TERMS = {"有什么用", "有啥用", "是什么", "什么意思", "怎么用", "如何用",
            "介绍一下", "讲讲", "解释一下", "我想知道", "想了解", "告诉我", "作用是什么", "能干嘛", "干什么的", "为什么"};
    private static final String[] GREETING_TERMS = {"你好", "嗨", "哈喽", "hello", "早安", "晚安", "下午好", "晚上好", "打个招呼"};
    private static final String[] SOCIAL_TERMS = {"亲亲", "爱你", "想你", "谢谢", "哈哈", "嘿嘿", "么么", "抱抱"};
    private static final String[] PRAISE_TERMS = {"厉害", "聪明", "真棒", "可爱", "漂亮", "不错", "优秀"};
    /**
     * These terms count only when paired with a praise term in isClearlySocial.
     */
    private static final String[] SECOND_PERSON_TERMS = {"你", "宝宝", "老婆", "心智", "亲爱的", "达令"};
    private static final String[] TOPIC_CHANGE_TERMS = {"聊聊天", "聊聊", "天气", "讲个故事", "说点别的", "换个话题",
            "我累了", "好累", "困了", "睡觉", "如果有一天", "假如", "假设", "要是有一天"};
    private static final String[] LEVEL_HINTS = {"级", "等级", "满级", "最高", "一级", "二级", "三级", "四级", "五级"};
    /**
     * Matched against the model's reply rather than the player's text; any hit means the model
     * asked a follow-up question.
     */
    private static final String[] QUESTION_HINTS = {"？", "?", "什么", "哪种", "哪一个", "哪个", "哪只", "几只", "多少",
            "几级", "多少级", "谁", "目标", "要哪", "想要", "需要哪", "具体"};

    private PendingActionTransactionRules() {}

    public static Resolution resolve(PromptRouteDecision baseDecision, PendingActionTransaction pending,
                                     long now, String playerText) {
        // A null base decision is treated as plain dialogue.
        PromptRouteDecision base = baseDecision == null ? PromptRouteDecision.dialogue() : baseDecision;
        // A base route other than dialogue is kept as is, and the pending transaction is dropped.
        if (base.route() != AIRequestRoute.DIALOGUE) return new Resolution(base, null, false);
        if (pending == null || pending.capability() == null
                || !PARAMETERIZED.contains(pending.capability())) return new Resolution(base, null, false);
        if (pending.isExpired(now)) return new Resolution(base, null, false);
        String text = normalize(playerText);
        // Blank or null input is the only case that keeps the transaction without using it.
        if (text.isEmpty()) return new Resolution(base, pending, false);
        // Cancellation is checked before the parameter test, so cancel wording never counts as a
        // parameter.
        if (containsAny(text, CANCEL_TERMS)) return new Resolution(base, null, false);
        if (isInformationOnly(text) || isClearlySocial(text) || containsAny(text, TOPIC_CHANGE_TERMS)) {
            return new Resolution(base, null, false);
        }
        // For example, with stage WAITING_COUNT and text "3", nothing earlier matches,
        // looksLikeCountParameter accepts it, and the turn becomes an action with a refreshed
        // transaction.
        if (!looksLikeParameter(text, pending)) return new Resolution(base, null, false);
        return new Resolution(PromptRouteDecision.action(pending.capability()),
                pending.touch(now), true);
    }

    public static PendingActionTransaction afterModelResponse(PromptRouteDecision decision,
                                                              boolean actionPayloadPresent,
                                                              String modelResponse, long now) {
        // A transaction starts only after an action turn whose reply carried no action payload.
        if (decision == null || decision.route() != AIRequestRoute.ACTION || actionPayloadPresent) return null;
        // With zero or several capabilities it is unclear which parameter was requested.
        if (decision.capabilities().size() != 1) return null;
        AIActionCapability capability = decision.capabilities().iterator().next();
        if (!PARAMETERIZED.contains(capability)) return null;
        String response = normalize(modelResponse);
        if (response.isEmpty() || !containsAny(response, QUESTION_HINTS)) return null;
        // For example, a reply ending in "?" for SUMMON starts a transaction whose stage is chosen
        // by inferStage.
        return PendingActionTransaction.start(capability, inferStage(capability, response), now);
    }

    /**
     * Checks run in order, so a reply mentioning both count and level words waits for a count; the
     * target stage applies only to ASSASSINATE and CATCH_ANIMAL.
     */
    private static PendingActionStage inferStage(AIActionCapability capability, String response) {
        if (containsAny(response, "几只", "多少只", "几个", "多少个", "数量")) return PendingActionStage.WAITING_COUNT;
        if (containsAny(response, "几级", "多少级", "等级")) return PendingActionStage.WAITING_LEVEL;
        if ((capability == AIActionCapability.ASSASSINATE || capability == AIActionCapability.CATCH_ANIMAL)
                && containsAny(response, "谁", "哪位", "哪个玩家", "目标", "什么动物", "哪种动物", "什么猎物")) {
            return PendingActionStage.WAITING_TARGET;
        }
        return PendingActionStage.WAITING_VALUE;
    }

    private static boolean looksLikeParameter(String text, PendingActionTransaction pending) {
        // These limits apply to every stage: text over 80 characters or with more than one
        // sentence-ending mark is never a parameter.
        if (text.length() > 80) return false;
        if (sentenceBreaks(text) > 1) return false;
        return switch (pending.stage()) {
            case WAITING_COUNT -> looksLikeCountParameter(text);
            // Any digit, any listed numeral character or any level hint is enough.
            case WAITING_LEVEL -> containsNumberLike(text) || containsAny(text, LEVEL_HINTS);
            case WAITING_TARGET -> looksLikeShortDescription(text);
            // Target and value stages share the same loose check: anything short that is not a
            // question, social or chatty.
            case WAITING_VALUE -> looksLikeShortDescription(text);
        };
    }

    /**
     * 数量追问只接受“二 / 3 / 来两个 / 那就一只”等纯数量补参。
     */
    private static boolean looksLikeCountParameter(String text) {
        if (text == null || text.isBlank() || text.length() > 32) return false;
        // Spaces and punctuation are stripped first, so "3 个！" becomes "3个", which matches number
        // plus classifier.
        String compact = text.replaceAll("[\\s，。！？、,.!?~～…]+", "");
        if (compact.isEmpty()) return false;

        String prefix = "(?:再来|多来|少来|那就|来|就|要|给我)?";
        String number = "(?:\\d+|[零一二两三四五六七八九十百]+)";
        String classifier = "(?:只|个)?";
        String softSuffix = "(?:吧|就行|就好|好了)?";
        if (compact.matches(prefix + number + classifier + softSuffix)) return true;

        // Vague amounts with no number are also accepted, with the same optional prefix and
        // suffix.
        String vagueQuantity = "(?:几个|几只|一些|一堆|一群|多点|多一点|少点|少一点)";
        return compact.matches(prefix + vagueQuantity + softSuffix);
    }

    private static boolean looksLikeShortDescription(String text) {
        if (text.isBlank()) return false;
        if (isInformationOnly(text) || isClearlySocial(text)) return false;
        // Opinion and chat wording marks the text as conversation rather than a value.
        return !containsAny(text, "我觉得", "我感觉", "你觉得", "你认为", "聊", "故事", "天气");
    }

    private static boolean isInformationOnly(String text) {
        return containsAny(text, EXPLANATION_TERMS);
    }

    /**
     * Praise counts as social only when addressed to the listener.
     */
    private static boolean isClearlySocial(String text) {
        return containsAny(text, GREETING_TERMS) || containsAny(text, SOCIAL_TERMS)
                || (containsAny(text, PRAISE_TERMS) && containsAny(text, SECOND_PERSON_TERMS));
    }

    private static boolean containsNumberLike(String text) {
        for (int i = 0; i < text.length(); i++) if (Character.isDigit(text.charAt(i))) return true;
        // A single numeral character anywhere counts, so many ordinary phrases pass this check.
        return containsAny(text, "零", "一", "二", "两", "三", "四", "五", "六", "七", "八", "九", "十", "百");
    }

    private static int sentenceBreaks(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Both full-width and ASCII marks are counted.
            if (c == '。' || c == '！' || c == '!' || c == '？' || c == '?') count++;
        }
        return count;
    }

    private static String normalize(String value) {
        // Lowercasing lets "Hello" match the lowercase greeting term; runs of whitespace become
        // one space.
        return value == null ? "" : value.trim().toLowerCase().replaceAll("\\s+", " ");
    }

    private static boolean containsAny(String text, String... terms) {
        for (String term : terms) if (text.contains(term)) return true;
        return false;
    }
}
