/*
 * Checks and rewrites an AI decision for the wish system so that a taunt from the player never
 * grants a wish and the AI never claims an action or relation change that is not backed up.
 * augmentPrompt appends server rules to the prompt when the latest player chat reads as a
 * provocation. sanitize takes the same prompt and the raw model reply and finds the decision JSON:
 * inside choices[0].message.content, as the whole reply, or as the first-to-last brace span of
 * non-JSON text. It then runs applyHardGuards on that decision. The original string comes back
 * unchanged when no guard changed anything or the decision cannot be parsed.
 */
package com.sx.sporeaimod.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

/**
 * 意图硬边界：
 * 1. 玩家主动挑衅 / 反问式激将不是真实许愿，服务器本地判定后，把所有可执行许愿字段强制置空。
 * 2. AI 自己说“已派兵 / 已给附魔 / 已给道具”等动作结果时，改写为口头回复：有可执行载荷时说“这就去办”，否则说“还没办成”，防止撒谎。
 * 3. AI 声称已经停战 / 开战时，如果提示词里的关系事实没有确认，则改写为未成事实的回复。
 */
public final class WishIntentGuard {
    /**
     * The player's line is the text after the last occurrence of this marker, up to the next
     * closing curly quote.
     */
    private static final String PLAYER_CHAT_MARKER = "【玩家主动交流】玩家说：“";
    /**
     * The nutrient count is read as an optional minus sign plus digits directly after the last
     * occurrence of this marker.
     */
    private static final String MIND_NUTRIENT_MARKER = "当前心智可用养分：";
    /**
     * Relation facts are everything from the last occurrence of this marker to the end of the
     * prompt.
     */
    private static final String RELATION_CONTEXT_MARKER = "【当前多心智关系事实】";

    /**
     * Replaces a completed-action claim when the decision carries no executable payload.
     */
    private static final String UNEXECUTED_ACTION_RESPONSE = "哼，别急，这事还没办成呢。";
    /**
     * Replaces a completed-action claim when a payload exists, so the reply promises the action
     * instead of reporting it as done.
     */
    private static final String PENDING_ACTION_RESPONSE = "好啦，别催，我这就去办。";
    /**
     * Replaces a truce or war claim that the prompt's relation facts do not confirm.
     */
    private static final String UNCONFIRMED_RELATION_RESPONSE = "我可以这么想，但事情还没真的走到那一步。";

    private WishIntentGuard() {}

    /**
     * Returns the same prompt reference when the chat is not a provocation; otherwise it returns a
     * new string with the rule block appended.
     */
    public static String augmentPrompt(String prompt) {
        String playerChat = extractCurrentPlayerChat(prompt);
        if (!isProvocation(playerChat)) {
            return prompt;
        }

        int mindNutrients = extractMindNutrients(prompt);
        // Any negative value shows as the unknown placeholder, whether the marker was missing (-1)
        // or a negative number was actually parsed.
        String nutrientText = mindNutrients < 0 ? "未知" : Integer.toString(mindNutrients);

        return prompt + """

        ========== 【服务器意图判定：挑衅 ≠ 愿望】 ==========
        当前这句玩家发言被服务器本地 fallback 判定为【挑衅 / 激将 / 反问式挑战】，不是愿望请求。
        你可以生气、嘲讽、威胁、反唇相讥；如果确实想进行敌对报复，只能使用 action=TAUNT。
        绝对不要把挑衅当成玩家授权的愿望：unit、wish_item、wish_buff、wish_enchant_id、wish_calamity、wish_assassinate、wish_catch_animal 必须为空；
        wish_summon_enchanter、wish_summon_sacrificer、recall_helpers 必须为 false。

        【挑衅报复资源规则】
        挑衅报复只能消耗“心智自己的养分”，不能使用玩家私人储备，也不能透支来装腔作势。
        当前心智养分：%s。
        - 少于 20：资源不足，只能嘴上反击，action 必须 OBSERVE；不得声称已经派兵。
        - 20~49：最多最低阶报复单位（如 Scamper），最多 1 只。
        - 50~99：最多中低阶单位（如 Leaper），最多 1 只。
        - 100~199：最多 Knight 级单位，最多 1 只。
        - 200 及以上：才允许 Vanguard 级报复，最多 2 只；最终强度还会受追踪置信度限制。
        - 无论养分有多少，单纯挑衅都绝对不能直接触发灾厄、物品、Buff、附魔、暗杀等愿望功能。
        """.formatted(nutrientText);
    }

    public static String sanitize(String prompt, String rawContent) {
        // Null or blank replies pass through untouched, so the guards never run on empty output.
        if (rawContent == null || rawContent.isBlank()) {
            return rawContent;
        }

        String playerChat = extractCurrentPlayerChat(prompt);
        boolean provocation = isProvocation(playerChat);
        // Without a player line the count is forced to -1, so the under-20 OBSERVE shortcut cannot
        // trigger, even when the AI itself sets provocation.
        int mindNutrients = playerChat.isBlank() ? -1 : extractMindNutrients(prompt);

        try {
            // getAsJsonObject throws for arrays and primitives, and so does parsing prose; both
            // fall into the catch block below, which tries a brace span.
            JsonObject root = JsonParser.parseString(rawContent).getAsJsonObject();
            if (root.has("choices")
                    && root.get("choices").isJsonArray()
                    && !root.getAsJsonArray("choices").isEmpty()) {
                JsonObject firstChoice = root.getAsJsonArray("choices").get(0).getAsJsonObject();
                // A malformed choice returns the raw reply, and the envelope itself is then not
                // treated as a decision.
                if (!firstChoice.has("message") || !firstChoice.get("message").isJsonObject()) {
                    return rawContent;
                }

                JsonObject message = firstChoice.getAsJsonObject("message");
                if (!message.has("content") || !message.get("content").isJsonPrimitive()) {
                    return rawContent;
                }

                String content = message.get("content").getAsString();
                JsonObject decision = parseDecisionObject(content);
                if (decision == null) {
                    return rawContent;
                }

                if (applyHardGuards(decision, provocation, mindNutrients, prompt)) {
                    // The content is replaced by the compact decision JSON, so any prose around
                    // the object in the original content is dropped.
                    message.addProperty("content", decision.toString());
                    return root.toString();
                }
                return rawContent;
            }

            // Replies with no choices array, or an empty one, are treated as the decision object
            // itself.
            return applyHardGuards(root, provocation, mindNutrients, prompt) ? root.toString() : rawContent;
        } catch (Exception ignored) {
            JsonObject decision = parseDecisionObject(rawContent);
            if (decision == null) {
                return rawContent;
            }
            // When rewritten, only the extracted object is returned, and the surrounding text is
            // discarded.
            return applyHardGuards(decision, provocation, mindNutrients, prompt) ? decision.toString() : rawContent;
        }
    }

    /**
     * Returns true when the decision was modified, and sanitize re-serializes it only in that
     * case.
     */
    private static boolean applyHardGuards(JsonObject decision, boolean localProvocation, int mindNutrients, String prompt) {
        boolean aiProvocation = getBoolean(decision, "provocation");
        boolean provocation = localProvocation || aiProvocation;
        boolean changed = false;

        // The server's local verdict is written back so downstream code sees provocation even if
        // the AI missed it.
        if (localProvocation && !aiProvocation) {
            decision.addProperty("provocation", true);
            changed = true;
        }

        if (provocation) {
            neutralizeExecutableWish(decision, mindNutrients);
            // This is marked as changed even when the fields were already empty, so any
            // provocation causes re-serialization.
            changed = true;
        }

        // Both truthfulness checks must run, so evaluate them before combining.
        boolean actionTruthChanged = enforceActionTruthfulness(decision);
        // This runs after the action check, so if that check replaced the response, the relation
        // check inspects the replacement text.
        boolean relationTruthChanged = enforceRelationTruthfulness(prompt, decision);
        return actionTruthChanged || relationTruthChanged || changed;
    }

    static boolean isProvocation(String playerChat) {
        if (playerChat == null || playerChat.isBlank()) {
            return false;
        }

        // Lowercased and whitespace-stripped, so spaced-out or mixed-case taunts still match the
        // phrases below.
        String compact = normalize(playerChat);
        // 来啊 / 就这 / 垃圾 这类词也出现在日常说法里（快来啊、就这样、清理垃圾），只在整句或冲着心智说时算挑衅。
        if (compact.matches("(?:来啊|来呀|就这|废物|垃圾)[?？!！。.]*")
                || compact.matches(".*你(?:这个|个|就是|真是个|真|是)?(?:废物|垃圾).*")
                || containsAny(compact,
                "有本事", "有种来", "有种就", "你敢", "敢不敢", "不敢吧", "不敢吗", "你行吗", "来打我", "来杀我",
                "杀我啊", "杀了我啊", "打我啊", "弄死我", "整死我", "来找我", "来追我", "追不上我",
                "抓不到我", "试试看", "试试啊", "你能拿我", "拿我怎么样",
                "能把我怎样", "怂了", "怂货", "菜鸡", "弱鸡")) {
            return true;
        }

        // A question means an ASCII or full-width question mark, or a trailing question particle.
        boolean questionLike = compact.contains("?")
                || compact.contains("？")
                || compact.endsWith("吗")
                || compact.endsWith("么");
        // A challenge-style question, for example a message starting with 你能 and ending in 吗,
        // counts as provocation; a message with the same opening but no question form does not.
        return questionLike && (compact.startsWith("你能")
                || compact.startsWith("你会")
                || compact.startsWith("你可以")
                || compact.startsWith("能不能做到")
                || compact.startsWith("会不会"));
    }

    /**
     * Every wish field is overwritten, not removed, so the decision always carries explicit empty,
     * zero or false values afterwards.
     */
    private static void neutralizeExecutableWish(JsonObject decision, int mindNutrients) {
        decision.addProperty("unit", "");
        decision.addProperty("count", 0);
        decision.addProperty("distance", 0);
        decision.addProperty("wish_item", "");
        decision.addProperty("wish_item_count", 0);
        decision.addProperty("wish_buff", "");
        decision.addProperty("wish_buff_level", 0);
        decision.addProperty("wish_summon_enchanter", false);
        decision.addProperty("wish_summon_sacrificer", false);
        decision.addProperty("wish_enchant_id", "");
        decision.addProperty("wish_enchant_level", 0);
        decision.addProperty("wish_calamity", "");
        decision.addProperty("wish_assassinate", "");
        decision.addProperty("wish_catch_animal", "");
        decision.addProperty("recall_helpers", false);

        String action = getString(decision, "action").toUpperCase(Locale.ROOT);
        // A known balance below 20 forces OBSERVE even over TAUNT. For example, 15 becomes
        // OBSERVE, while 20 keeps TAUNT. An unknown balance (-1) skips this rule.
        if (mindNutrients >= 0 && mindNutrients < 20) {
            decision.addProperty("action", "OBSERVE");
            return;
        }
        // Any other action becomes OBSERVE, leaving TAUNT as the only hostile option.
        if (!"TAUNT".equals(action) && !"OBSERVE".equals(action)) {
            decision.addProperty("action", "OBSERVE");
        }
    }

    private static boolean enforceActionTruthfulness(JsonObject decision) {
        String response = getString(decision, "response");
        if (!claimsCompletedWorldAction(response)) {
            return false;
        }

        // After neutralization the action is OBSERVE or TAUNT and all wish fields are empty, so a
        // provoked decision always gets the not-yet-done reply.
        decision.addProperty(
                "response",
                hasExecutablePayload(decision) ? PENDING_ACTION_RESPONSE : UNEXECUTED_ACTION_RESPONSE
        );
        return true;
    }

    private static boolean enforceRelationTruthfulness(String prompt, JsonObject decision) {
        RelationClaim claim = relationClaim(getString(decision, "response"));
        if (claim == RelationClaim.NONE || promptConfirmsRelationClaim(prompt, claim)) {
            return false;
        }

        decision.addProperty("response", UNCONFIRMED_RELATION_RESPONSE);
        return true;
    }

    /**
     * Truce phrases are checked first, so a response containing both truce and war wording is
     * classed as TRUCE.
     */
    private static RelationClaim relationClaim(String response) {
        if (response == null || response.isBlank()) {
            return RelationClaim.NONE;
        }

        String compact = normalize(response);
        if (containsAny(compact,
                "已经正式停战", "已经停战", "已经停火", "正式停战了", "正式停火了",
                "已经进入停战", "进入停战期了", "战争已经结束", "战争结束了", "已经不再交战")) {
            return RelationClaim.TRUCE;
        }
        if (containsAny(compact,
                "已经和她开战", "已经跟她开战", "已经开战", "正式开战了",
                "已经进入战争", "现在已经开战", "战争已经开始")) {
            return RelationClaim.CONFLICT;
        }
        return RelationClaim.NONE;
    }

    private static boolean promptConfirmsRelationClaim(String prompt, RelationClaim claim) {
        if (prompt == null || prompt.isBlank()) {
            return false;
        }
        int markerIndex = prompt.lastIndexOf(RELATION_CONTEXT_MARKER);
        if (markerIndex < 0) {
            return false;
        }
        // The facts are normalized too, so an upper-case status value or a space after the colon
        // still matches.
        String facts = normalize(prompt.substring(markerIndex + RELATION_CONTEXT_MARKER.length()));
        return switch (claim) {
            // The caller filters out NONE beforehand; this branch only keeps the switch
            // exhaustive.
            case NONE -> true;
            case TRUCE -> facts.contains("的关系：truce");
            case CONFLICT -> facts.contains("的关系：conflict");
        };
    }

    /**
     * A claim needs an action noun, and then either a location phrase on its own, or an action
     * verb together with a completion word or a bare 给你.
     */
    private static boolean claimsCompletedWorldAction(String response) {
        if (response == null || response.isBlank()) {
            return false;
        }

        String compact = normalize(response);
        boolean hasActionNoun = containsAny(compact,
                "子体", "守卫", "卫兵", "骑士", "护卫", "保镖", "援军", "精锐", "物品", "食物",
                "buff", "增益", "附魔", "灾厄", "猎物", "暗杀", "狩猎");
        if (!hasActionNoun) {
            return false;
        }

        boolean hasActionVerb = containsAny(compact,
                "召唤", "派出", "派来", "派去", "部署", "出兵", "给你", "送到", "送给",
                "附魔", "召回", "撤退", "遣散", "猎杀", "暗杀", "抓来", "带回", "抵达");
        boolean hasLocationClaim = containsAny(compact,
                "在你影子", "影子里", "在你附近", "在你身边", "已经抵达", "一个不少");
        // A location phrase alone counts as a claim, with no verb needed.
        if (hasLocationClaim) {
            return true;
        }
        if (!hasActionVerb) {
            return false;
        }

        boolean completed = containsAny(compact,
                "已经", "已将", "已给", "好了", "完成了", "搞定了", "抵达了", "到了", "一个不少");
        if (completed) {
            return true;
        }

        // A bare "给你" counts as a claim unless it is phrased as a future intention.
        return compact.contains("给你") && !containsAny(compact,
                "可以给你", "能给你", "会给你", "准备给你", "想给你", "要给你", "这就给你", "马上给你");
    }

    private static boolean hasExecutablePayload(JsonObject decision) {
        if (!getString(decision, "unit").isBlank()) return true;
        if (!getString(decision, "wish_item").isBlank()) return true;
        if (!getString(decision, "wish_buff").isBlank()) return true;
        if (!getString(decision, "wish_calamity").isBlank()) return true;
        if (!getString(decision, "wish_assassinate").isBlank()) return true;
        if (!getString(decision, "wish_catch_animal").isBlank()) return true;
        String enchantId = getString(decision, "wish_enchant_id");
        // An enchant counts only with both an id and a positive level.
        if (!enchantId.isBlank() && getInt(decision, "wish_enchant_level") > 0) return true;
        if (getBoolean(decision, "wish_summon_enchanter")) return true;
        if (getBoolean(decision, "wish_summon_sacrificer")) return true;
        if (getBoolean(decision, "recall_helpers")) return true;

        String action = getString(decision, "action").trim().toUpperCase(Locale.ROOT);
        // Any non-blank action other than OBSERVE or TAUNT counts as a payload.
        return !action.isBlank() && !"OBSERVE".equals(action) && !"TAUNT".equals(action);
    }

    private static String extractCurrentPlayerChat(String prompt) {
        if (prompt == null || prompt.isBlank()) {
            return "";
        }
        int markerIndex = prompt.lastIndexOf(PLAYER_CHAT_MARKER);
        if (markerIndex < 0) {
            return "";
        }
        int start = markerIndex + PLAYER_CHAT_MARKER.length();
        int end = prompt.indexOf('”', start);
        // This returns an empty string when there is no closing quote or the quotes are empty, and
        // isProvocation then returns false.
        if (end < 0 || end <= start) {
            return "";
        }
        return prompt.substring(start, end).trim();
    }

    /**
     * For example, a marker followed by "120 units" gives 120, and "-5" gives -5. A bare "-", no
     * digits, or a value too large for int gives -1.
     */
    private static int extractMindNutrients(String prompt) {
        if (prompt == null || prompt.isBlank()) {
            return -1;
        }
        int markerIndex = prompt.lastIndexOf(MIND_NUTRIENT_MARKER);
        if (markerIndex < 0) {
            return -1;
        }
        int start = markerIndex + MIND_NUTRIENT_MARKER.length();
        int end = start;
        if (end < prompt.length() && prompt.charAt(end) == '-') {
            end++;
        }
        while (end < prompt.length() && Character.isDigit(prompt.charAt(end))) {
            end++;
        }
        if (end <= start || (end == start + 1 && prompt.charAt(start) == '-')) {
            return -1;
        }
        try {
            return Integer.parseInt(prompt.substring(start, end));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * This first parses the whole string, then falls back to the first '{' through the last '}',
     * which handles code-fenced or prose-wrapped JSON.
     */
    private static JsonObject parseDecisionObject(String content) {
        if (content == null || content.isBlank()) {
            return null;
        }
        try {
            return JsonParser.parseString(content).getAsJsonObject();
        } catch (Exception ignored) {
            int start = content.indexOf('{');
            int end = content.lastIndexOf('}');
            if (start < 0 || end <= start) {
                return null;
            }
            try {
                return JsonParser.parseString(content.substring(start, end + 1)).getAsJsonObject();
            } catch (Exception ignoredAgain) {
                return null;
            }
        }
    }

    private static String getString(JsonObject obj, String key) {
        try {
            // Objects and arrays throw on getAsString and yield "", while numbers come back in
            // string form.
            return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private static int getInt(JsonObject obj, String key) {
        try {
            // A non-numeric value throws and yields 0, so a garbled enchant level counts as no
            // enchant.
            return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsInt() : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static boolean getBoolean(JsonObject obj, String key) {
        try {
            // Gson parses string values, so "true" counts as true, while other strings and numbers
            // give false.
            return obj.has(key) && !obj.get(key).isJsonNull() && obj.get(key).getAsBoolean();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean containsAny(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static String normalize(String text) {
        // Locale.ROOT keeps lowercasing independent of the server locale. \s covers only ASCII
        // whitespace by default, so full-width spaces remain.
        return text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
    }

    /**
     * NONE means the response makes no relation claim, so the relation check leaves it alone.
     */
    private enum RelationClaim {
        NONE,
        TRUCE,
        CONFLICT
    }
}
