/*
 * Sorts a player's chat line into plain dialogue, a meta turn, or an action route tagged with one
 * or more AIActionCapability values, using substring checks on normalized text. route checks the
 * input flags first, then normalizes the text once and walks a fixed priority chain of helper
 * predicates and keyword lists, returning at the first match. Earlier checks shadow later ones, so
 * reordering branches changes routing. All helpers are static and stateless and share the keyword
 * arrays below. isProvocation is also public and normalizes its own input.
 */
package com.sx.sporeaimod.ai;

import java.util.List;
import java.util.Locale;

public final class PromptRouter {
    /**
     * Gate terms showing the text mentions an action at all;
     * looksLikeActionObservationOrPastQuestion and isCapabilityQuestion use them as a
     * precondition, not to pick a capability, and single-character entries make the gate broad.
     */
    private static final String[] ACTION_TERMS = {
            "召唤", "派", "部署", "出兵", "保镖", "援军", "召回", "撤退", "遣散",
            "给我物品", "送我", "给我吃", "buff", "增益", "附魔", "附魔师", "祭祀",
            "献祭", "灾厄", "猎杀", "暗杀", "抓", "曲柄"
    };
    /**
     * The Latin entries only match because normalize lowercases input first, and since matching is
     * by substring, a short entry also covers any longer word that contains it.
     */
    private static final String[] NAMED_CALAMITY_TERMS = {
            "加农炮体", "兴登堡", "兴登堡飞艇", "空堡", "攻城者", "强袭魔", "破墙者",
            "吞噬者", "沉沦者", "钢铁杀手", "利维坦", "腐败巨龙", "朽翼魔",
            "howitzer", "hindenburg", "sieger", "gazenbreacher", "hohlfresser",
            "grakensenker", "kraken", "stahlmorder", "stahl", "leviathan",
            "verfalldrache", "verfall"
    };
    /**
     * Together with a named calamity term, any of these makes looksLikeNamedCalamityDeployment
     * succeed; EXPLICIT_REQUEST_TERMS is the other way to trigger it.
     */
    private static final String[] CALAMITY_DEPLOYMENT_TERMS = {
            "召唤", "派", "部署", "出兵", "叫出", "派出", "派来", "调来", "放出"
    };
    private static final String[] PROVOCATION_TERMS = {
            "有本事", "你敢", "敢不敢", "来打我", "来找我", "来追我", "追不上我",
            "抓不到我", "试试看", "做得到吗", "拿我怎么样", "有种来", "有种就"
    };
    /**
     * Shared by three detectors; in isCapabilityQuestion its presence cancels the question
     * reading, so a can-you phrase that also says give me is treated as a request.
     */
    private static final String[] EXPLICIT_REQUEST_TERMS = {
            "给我", "帮我", "请帮", "求你", "替我", "麻烦", "我要", "我想", "我还想", "可以给我"
    };
    private static final String[] CAPABILITY_QUESTION_TERMS = {
            "你能", "你会", "你可以", "能不能", "会不会", "可不可以", "可以不可以", "做得到", "能做到"
    };
    /**
     * Explanation phrasing vetoes the guard-summon and named-calamity detectors, and together with
     * an action term it makes isCapabilityQuestion true.
     */
    private static final String[] EXPLANATION_QUESTION_TERMS = {
            "是什么", "有什么用", "有啥用", "能干嘛", "干什么的", "怎么用", "如何用",
            "介绍一下", "作用", "什么意思", "有什么区别", "区别是什么"
    };
    private static final String[] CEASEFIRE_TERMS = {
            "停火", "停手", "别打了", "不要打了", "别再打", "不要再打", "别和她打",
            "别跟她打", "不要再和她打", "不要再跟她打", "停止战斗", "停止交战"
    };

    private PromptRouter() {
    }

    /**
     * The null, meta, execute and automatic-protection checks look only at flags, so playerText is
     * ignored in those cases. Example: text ciallo with executeActions true and no earlier flag
     * passes every earlier predicate and reaches the GENERAL branch, while the same text with
     * executeActions false returns dialogue.
     */
    public static PromptRouteDecision route(RouteInput input) {
        if (input == null) {
            return PromptRouteDecision.dialogue();
        }
        if (input.metaRequired()) {
            return PromptRouteDecision.meta();
        }
        if (!input.executeActions()) {
            return PromptRouteDecision.dialogue();
        }
        if (input.automaticProtectionAction()) {
            return PromptRouteDecision.action(AIActionCapability.SUMMON);
        }

        // Normalized once here; the private helpers rely on non-null, lowercased text, which
        // normalize guarantees by mapping null to an empty string.
        String text = normalize(input.playerText());
        // Explanation is tested before the ceasefire request so that asking why to stop fighting
        // stays dialogue; looksLikeCeasefireRequest repeats this veto, so it gives the same answer
        // when called on its own.
        if (looksLikeCeasefireExplanation(text)) {
            return PromptRouteDecision.dialogue();
        }
        if (looksLikeCeasefireRequest(text)) {
            return PromptRouteDecision.action(AIActionCapability.CEASEFIRE);
        }
        // Runs before every capability keyword check, so talk about a past or observed action
        // falls back to dialogue even when it contains summon or item words.
        if (looksLikeActionObservationOrPastQuestion(text)) {
            return PromptRouteDecision.dialogue();
        }
        // Guard summoning is checked before the provocation and capability-question filters, so a
        // deployment phrase with a guard noun routes to SUMMON even if it is worded like a
        // question.
        if (looksLikeNaturalGuardSummon(text)) {
            return PromptRouteDecision.action(AIActionCapability.SUMMON);
        }
        // isProvocation normalizes again; normalize leaves already normalized text unchanged.
        if (isProvocation(text) || isCapabilityQuestion(text)) {
            return PromptRouteDecision.dialogue();
        }
        if (looksLikeHandCrankRequest(text)) {
            return PromptRouteDecision.action(AIActionCapability.MECHANICAL);
        }
        if (text.contains("ciallo")) {
            return PromptRouteDecision.action(AIActionCapability.GENERAL);
        }
        if (looksLikeRecallCommand(text)) {
            return PromptRouteDecision.action(AIActionCapability.RECALL);
        }
        // Must come before the enchant branch because 附魔师 contains 附魔; swapping the two would send
        // enchanter requests to ENCHANT instead of SUMMON.
        if (containsAny(text, "祭祀体", "祭祀者", "献祭", "附魔师")) {
            return PromptRouteDecision.action(AIActionCapability.SUMMON);
        }
        if (containsAny(text, "附魔", "附魔书")) {
            return PromptRouteDecision.action(AIActionCapability.ENCHANT);
        }
        if (containsAny(text, "buff", "增益", "药水效果", "状态效果")) {
            return PromptRouteDecision.action(AIActionCapability.BUFF);
        }
        // Because text is lowercased, BOSS or Boss also match here.
        if (containsAny(text, "灾厄", "boss") || looksLikeNamedCalamityDeployment(text)) {
            return PromptRouteDecision.action(AIActionCapability.CALAMITY);
        }
        if (containsAny(text, "猎杀玩家", "暗杀", "pk", "杀掉玩家")) {
            return PromptRouteDecision.action(AIActionCapability.ASSASSINATE);
        }
        if (containsAny(text, "抓一只", "抓动物", "抓猪", "抓牛", "抓羊")) {
            return PromptRouteDecision.action(AIActionCapability.CATCH_ANIMAL);
        }
        if (containsAny(text, "给我物品", "送我", "给我吃", "饿了", "要吃", "给我食物")) {
            // The decision carries both ITEM and CATCH_ANIMAL, in that order, for item or food
            // requests.
            return PromptRouteDecision.action(AIActionCapability.ITEM, AIActionCapability.CATCH_ANIMAL);
        }
        // Sits after the item branch, so a request with a counted 只 phrase that also has an item
        // or food phrase stays with the item route.
        if (looksLikeCreatureCountContinuation(text)) {
            return PromptRouteDecision.action(AIActionCapability.SUMMON);
        }
        // A single 派 is enough here, so the GENERAL fallbacks below only see text that matched
        // none of these summon words.
        if (containsAny(text, "召唤", "派", "部署", "出兵", "保镖", "援军", "战术", "侦察")) {
            return PromptRouteDecision.action(AIActionCapability.SUMMON);
        }
        if (containsAny(text, "帮我执行", "替我处理", "按我说的做", "去做")) {
            return PromptRouteDecision.action(AIActionCapability.GENERAL);
        }
        // Last-resort request words; text that reaches past this with none of them is dialogue.
        if (containsAny(text, "给我", "我要", "我想要", "帮我", "请帮", "求你", "替我", "让你")) {
            return PromptRouteDecision.action(AIActionCapability.GENERAL);
        }
        return PromptRouteDecision.dialogue();
    }

    /**
     * Callers may pass raw text since it normalizes itself. The two short taunts count only as the
     * whole trimmed message, while PROVOCATION_TERMS match anywhere in it.
     */
    public static boolean isProvocation(String playerText) {
        String text = normalize(playerText);
        if (text.equals("来啊") || text.equals("来呀")) {
            return true;
        }
        if (containsAny(text, PROVOCATION_TERMS)) {
            return true;
        }
        return isDirectInsult(text);
    }

    /**
     * Bare insult words qualify only as the entire message, so the same word inside a longer
     * sentence does not; the second-person phrases below match as substrings.
     */
    private static boolean isDirectInsult(String text) {
        if (text.equals("废物") || text.equals("垃圾") || text.equals("胆小鬼")
                || text.equals("懦夫") || text.equals("怂货")) {
            return true;
        }
        return containsAny(
                text,
                "你这个废物",
                "你个废物",
                "你就是废物",
                "你真废物",
                "你是废物",
                "你这个垃圾",
                "你真垃圾",
                "你是垃圾",
                "你这个胆小鬼",
                "你这个懦夫",
                "你真怂"
        );
    }

    private static boolean looksLikeCeasefireRequest(String text) {
        if (text.isBlank() || looksLikeCeasefireExplanation(text)) {
            return false;
        }
        return containsAny(text, CEASEFIRE_TERMS);
    }

    /**
     * True for definitional questions, or for any text with 为什么 plus a stop-fighting word.
     */
    private static boolean looksLikeCeasefireExplanation(String text) {
        if (text.isBlank()) {
            return false;
        }
        if (containsAny(text, "什么是停火", "停火是什么", "停火是什么意思", "停手是什么意思", "什么叫停火", "什么叫停手")) {
            return true;
        }
        return text.contains("为什么") && containsAny(text, "停火", "停手", "不打", "别打");
    }

    /**
     * Only considered when an action term appears. Present-tense markers return false first so a
     * fresh request is not taken as a question about the past; then observation or how-wording
     * returns true, or a past-time marker plus a question cue. Example: 刚才召唤的兵去哪了 has 召唤, 刚才 and
     * 去哪, so it is true.
     */
    private static boolean looksLikeActionObservationOrPastQuestion(String text) {
        if (text.isBlank() || !containsAny(text, ACTION_TERMS)) {
            return false;
        }
        if (containsAny(text, "现在给我", "现在帮我", "现在我要", "这次给我", "这次帮我", "这次我要")) {
            return false;
        }
        if (containsAny(text, "没发现", "没有发现", "有没有发现", "发现了没", "你发现", "你看见", "你看到", "你注意到")) {
            return true;
        }
        if (containsAny(text, "怎么给我", "怎么会", "是怎么")) {
            return true;
        }
        boolean pastContext = containsAny(text, "刚才", "刚刚", "之前", "上次", "曾经", "已经");
        boolean asksAboutPastAction = containsAny(text, "去哪", "在哪", "哪里", "怎么", "为什么", "来着", "过", "的吗", "了吗", "呢");
        return pastContext && asksAboutPastAction;
    }

    /**
     * Negations and explanation wording veto first, then a guard-type noun is required; after that
     * an explicit deployment phrase suffices, or a protection phrase with a request verb. Example:
     * 派几个卫兵 is true via 派几个, while 卫兵保护我 has protection but no request verb and is false.
     */
    private static boolean looksLikeNaturalGuardSummon(String text) {
        if (text.isBlank()
                || containsAny(text, "不要", "别叫", "不用", "不需要", "不想换")
                || containsAny(text, EXPLANATION_QUESTION_TERMS)) {
            return false;
        }
        if (!containsAny(text, "兵", "守卫", "卫兵", "骑士", "子体", "护卫", "保镖", "援军")) {
            return false;
        }
        boolean deploymentPhrase = containsAny(
                text,
                "叫出",
                "叫几个",
                "叫几只",
                "来几个",
                "来几只",
                "派几个",
                "派几只",
                "派出",
                "派些",
                "召唤",
                "出兵",
                "让几个",
                "让几只",
                "让些",
                "给我几个",
                "给我几只",
                "给我一些",
                "换几个",
                "换几只",
                "换一批",
                "换一些",
                "换成"
        );
        boolean protectionIntent = containsAny(text, "保护我", "护着我", "跟着我", "守着我", "保卫我");
        boolean requestVerb = containsAny(text, "派", "让", "给我", "来", "换", "我要", "我想要");
        return deploymentPhrase || (protectionIntent && requestVerb);
    }

    /**
     * Example: 派出利维坦 contains 利维坦 and 派, has no explanation wording, so it is true and route
     * reports CALAMITY.
     */
    private static boolean looksLikeNamedCalamityDeployment(String text) {
        if (text.isBlank() || !containsAny(text, NAMED_CALAMITY_TERMS)) {
            return false;
        }
        if (containsAny(text, EXPLANATION_QUESTION_TERMS)) {
            return false;
        }
        return containsAny(text, CALAMITY_DEPLOYMENT_TERMS) || containsAny(text, EXPLICIT_REQUEST_TERMS);
    }

    /**
     * Needs 曲柄, an operating verb and a request or directed phrase, so merely mentioning the crank
     * is not enough.
     */
    private static boolean looksLikeHandCrankRequest(String text) {
        if (text.isBlank() || !text.contains("曲柄")) {
            return false;
        }
        if (!containsAny(text, "摇", "转", "操作")) {
            return false;
        }
        return containsAny(
                text,
                "帮我",
                "请帮",
                "请你",
                "请为我",
                "替我",
                "麻烦",
                "让她",
                "让心智娘",
                "让你",
                "去摇",
                "摇一下",
                "转一下",
                "操作一下"
        );
    }

    /**
     * Either a bare recall word or a phrase telling him, it or them to go back or leave, matched
     * as substrings.
     */
    private static boolean looksLikeRecallCommand(String text) {
        if (containsAny(text, "召回", "撤退", "遣散", "收回去", "让它们走")) {
            return true;
        }
        return containsAny(
                text,
                "叫他回去", "叫它回去", "叫他们回去", "叫它们回去",
                "叫他走", "叫它走", "叫他们走", "叫它们走", "叫他们都走", "叫它们都走",
                "让他回去", "让它回去", "让他们回去", "让它们回去",
                "让这些子体回去", "让那些子体回去", "让这些子体都回去", "让那些子体都回去",
                "让子体回去", "让子体都回去", "让这些子体都走", "让那些子体都走"
        );
    }

    /**
     * Only the first 只 is examined; at index 0 it has nothing before it and is rejected. Example:
     * 我要三只 has 我要, 只 at index 3, and 三 at index 2 inside the window, so it is true.
     */
    private static boolean looksLikeCreatureCountContinuation(String text) {
        if (!containsAny(text, EXPLICIT_REQUEST_TERMS)) {
            return false;
        }
        int classifier = text.indexOf('只');
        if (classifier <= 0) {
            return false;
        }
        // Scans at most the four characters before 只, with Math.max keeping the start from going
        // below index 0.
        for (int i = Math.max(0, classifier - 4); i < classifier; i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c) || "零一二两三四五六七八九十百".indexOf(c) >= 0) {
                return true;
            }
        }
        return containsAny(text, "几只", "多少只");
    }

    /**
     * Example: 你能召唤吗 has 召唤 and 你能 and is true, but 你能给我召唤吗 also contains 给我 and is false.
     */
    private static boolean isCapabilityQuestion(String text) {
        if (containsAny(text, EXPLANATION_QUESTION_TERMS) && containsAny(text, ACTION_TERMS)) {
            return true;
        }
        if (!containsAny(text, ACTION_TERMS)) {
            return false;
        }
        if (containsAny(text, EXPLICIT_REQUEST_TERMS)) {
            return false;
        }
        return containsAny(text, CAPABILITY_QUESTION_TERMS);
    }

    /**
     * Case-sensitive substring test returning at the first hit; with no terms it returns false.
     */
    private static boolean containsAny(String text, String... terms) {
        for (String term : terms) {
            if (text.contains(term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the default locale, and each whitespace run
     * collapses to one space.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", " ");
    }

    public record RouteInput(
            boolean metaRequired,
            boolean executeActions,
            boolean automaticProtectionAction,
            String playerText,
            List<String> eventDescriptions
    ) {
        /**
         * List.copyOf stores an unmodifiable copy, so later changes to the caller's list are not
         * seen, and it throws on null elements; the shown route never reads eventDescriptions.
         */
        public RouteInput {
            playerText = playerText == null ? "" : playerText;
            eventDescriptions = eventDescriptions == null ? List.of() : List.copyOf(eventDescriptions);
        }
    }
}
