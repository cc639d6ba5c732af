/*
 * Decides turn by turn whether a short player reply should complete an unfinished action request,
 * and afterwards whether a model reply that asked a question should leave one open. The resolve
 * method runs checks in a fixed order: route, pending state, empty text, cancellation, capability
 * questions, small talk or topic change, then length and sentence shape. Only text passing every
 * check is rerouted as an action for the pending capability.
 */
package com.sx.sporeaimod.ai;

import java.util.Set;

/**
 * Pure rules for unfinished multi-turn action requests.
 * A pending request only accepts one concise missing parameter or a cancellation,
 * and is abandoned when the player starts another topic.
 */
public final class PendingActionIntentRules {
    /**
     * Only these seven capabilities can be left pending; requests for any other capability are
     * never held open.
     */
    private static final Set<AIActionCapability> PARAMETERIZED = Set.of(
            AIActionCapability.SUMMON, AIActionCapability.ITEM, AIActionCapability.BUFF,
            AIActionCapability.ENCHANT, AIActionCapability.CALAMITY,
            AIActionCapability.ASSASSINATE, AIActionCapability.CATCH_ANIMAL);
    private static final String[] CANCEL_TERMS = {"算了", "不用了", "不用", "取消", "不要了", "先不", "没事了"};
    private static final String[] SOCIAL_ONLY_TERMS = {"亲亲", "爱你", "喜欢你", "哈哈", "哈哈哈", "嘿嘿", "谢谢", "晚安", "早安", "嗯", "嗯嗯", "好的", "好呀", "行吧"};
    private static final String[] TOPIC_CHANGE_TERMS = {"聊聊天", "聊聊", "聊天吧", "天气", "今天怎么样", "明天", "昨天", "我累", "好累", "困了", "睡觉", "你觉得", "为什么", "怎么了", "你是谁", "讲个故事", "说点别的", "换个话题"};
    private static final String[] NON_EXECUTABLE_QUESTION_TERMS = {"你能", "你会", "你可以", "能不能", "会不会", "可不可以", "可以不可以", "做得到", "能做到", "有本事", "你敢", "敢不敢", "来打我", "试试看"};
    private static final String[] FOLLOW_UP_QUESTION_TERMS = {"什么", "哪种", "哪一个", "哪个", "哪只", "几只", "多少", "几级", "多少级", "数量", "谁", "哪位", "目标", "要哪", "想要", "需要哪", "具体"};

    private PendingActionIntentRules() {}

    public static Resolution resolve(PromptRouteDecision baseDecision, AIActionCapability pendingCapability,
                                     boolean pendingActive, String playerText) {
        PromptRouteDecision base = baseDecision == null ? PromptRouteDecision.dialogue() : baseDecision;
        // A request the router already sent elsewhere passes through unchanged, and clearPending
        // mirrors pendingActive so any open request is dropped.
        if (base.route() != AIRequestRoute.DIALOGUE) {
            return new Resolution(base, false, pendingActive);
        }
        if (!pendingActive || pendingCapability == null || !PARAMETERIZED.contains(pendingCapability)) {
            return new Resolution(base, false, false);
        }
        String text = playerText == null ? "" : playerText.trim();
        if (text.isEmpty()) return new Resolution(base, false, false);
        // Cancellation is checked first, so a reply that contains both a cancel term and a
        // question term clears the pending request.
        if (containsAny(text, CANCEL_TERMS)) return new Resolution(base, false, true);
        if (containsAny(text, NON_EXECUTABLE_QUESTION_TERMS)) return new Resolution(base, false, false);
        // Small talk and topic changes leave the route as dialogue and do not use the pending
        // request, but clearPending is false, so clearing is left to the caller.
        if (isSocialOnly(text) || containsAny(text, TOPIC_CHANGE_TERMS)) {
            return new Resolution(base, false, false);
        }
        if (!looksLikeConciseParameter(text)) return new Resolution(base, false, false);
        return new Resolution(PromptRouteDecision.action(pendingCapability), true, false);
    }

    public static AIActionCapability pendingCapabilityAfterResponse(PromptRouteDecision decision,
                                                                    boolean actionPayloadPresent,
                                                                    String modelResponse) {
        // A pending capability is returned only when the model answered an action route without an
        // action payload, for exactly one parameterized capability, and its non-empty reply
        // contains a full-width or ASCII question mark or a follow-up term.
        if (decision == null || decision.route() != AIRequestRoute.ACTION || actionPayloadPresent) {
            return null;
        }
        if (decision.capabilities().size() != 1) return null;
        AIActionCapability capability = decision.capabilities().iterator().next();
        if (!PARAMETERIZED.contains(capability)) return null;
        String response = modelResponse == null ? "" : modelResponse.trim();
        if (response.isEmpty()) return null;
        boolean asksQuestion = response.contains("？") || response.contains("?") || containsAny(response, FOLLOW_UP_QUESTION_TERMS);
        return asksQuestion ? capability : null;
    }

    private static boolean looksLikeConciseParameter(String text) {
        // Replies over 64 characters are rejected; otherwise at most one sentence-ending mark is
        // allowed, so a reply ending in one full-width period passes, while two exclamations fail.
        if (text.length() > 64) return false;
        int sentenceBreaks = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '。' || c == '！' || c == '!' || c == '？' || c == '?') sentenceBreaks++;
        }
        return sentenceBreaks <= 1;
    }

    private static boolean isSocialOnly(String text) {
        // Whitespace and common punctuation are stripped before an exact comparison, so a social
        // term followed by punctuation counts, but the same term inside a longer sentence does
        // not.
        String compact = text.replaceAll("[\\s，。！？、,.!?~～…]+", "");
        for (String term : SOCIAL_ONLY_TERMS) {
            if (compact.equals(term)) return true;
        }
        return false;
    }

    /**
     * Plain substring matching, so a short term also matches inside longer words.
     */
    private static boolean containsAny(String text, String... terms) {
        for (String term : terms) {
            if (text.contains(term)) return true;
        }
        return false;
    }

    public record Resolution(PromptRouteDecision decision, boolean usedPending, boolean clearPending) {}
}
