/*
 * Checks the visible speech in a model's JSON reply against AuthoritativeSpeechBoundary and, when
 * it is flagged, calls the supplied rewriter once and writes the result into the same JSON tree.
 * The reply may be a chat-completions style envelope whose choices[0].message.content holds the
 * decision JSON, or a bare decision object. An accepted replacement goes into "response".
 * Otherwise the speech is silenced, and every other field of the decision is kept in both cases.
 */
package com.sx.sporeaimod.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.function.Function;

public final class AuthoritativeSpeechRepair {
    private AuthoritativeSpeechRepair() {}
    public static String repair(String rawResponse, Function<String, String> rewriter) {
        ResponseDocument original = parseDocument(rawResponse);
        // Unparseable input, a missing rewriter, or a decision that does not already show speech
        // is returned untouched, so only flagged visible lines are ever rewritten or silenced.
        if (original == null || rewriter == null || !visibleResponse(original.decision())) return rawResponse;
        String speech = stringValue(original.decision(), "response");
        if (!AuthoritativeSpeechBoundary.requiresRewrite(speech)) return rawResponse;
        try {
            ResponseDocument rewritten = parseDocument(rewriter.apply(rewritePrompt(speech)));
            String replacement = rewritten == null ? "" : stringValue(rewritten.decision(), "response").trim();
            // The rewriter's own reply must be visible and non-blank, and must pass the same
            // boundary check again; a replacement that still trips the check is treated as a
            // failure.
            boolean visible = rewritten != null && visibleResponse(rewritten.decision()) && !replacement.isBlank()
                    && !AuthoritativeSpeechBoundary.requiresRewrite(replacement);
            if (visible) {
                original.decision().addProperty("respond", true);
                original.decision().addProperty("response", replacement);
                return original.serialize();
            }
        } catch (Exception ignored) {}
        // Reached on a rejected rewrite and on any exception from the rewriter or parsing, which
        // sets respond to false with empty speech.
        original.decision().addProperty("respond", false);
        original.decision().addProperty("response", "");
        return original.serialize();
    }
    /**
     * Builds the rewrite instruction, asks for a single JSON object shaped like the decision, and
     * appends the flagged speech after it.
     */
    private static String rewritePrompt(String unsafeSpeech) {
        return "【仅重写玩家可见台词】\n"
                + "下方原台词包含服务器权威事实或出戏技术术语。请保持当前心智的人格、语气、关系、形态与紧邻对话，只改写角色可见台词。\n"
                + "只能表达态度、意图或自然追问；不得声称养分、扣款退款、冷却、行动成败，也不得提及系统、白名单、ID、注册表、JSON/schema、路由、后端或解析器。\n"
                + "不要解释自己能不能执行，不要说“做不到”“变不出来”“不由我定”，不要复述名录、图鉴、候选资料或规则。面对动作请求，只保留符合当前人格的态度与意愿，把台词压缩为自然的一到两句。\n"
                + "只返回一个 JSON 对象：{\"respond\":true,\"response\":\"角色内自然语言\",\"mood\":\"CALM\",\"emotion_intensity\":20,\"provocation\":false,\"memory\":\"\"}\n"
                + "原台词：\n" + unsafeSpeech;
    }
    private static JsonObject parseObject(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try { return JsonParser.parseString(raw.trim()).getAsJsonObject(); } catch (Exception ignored) { return null; }
    }
    /**
     * If the envelope is present but its content is not a JSON object, the root itself becomes the
     * decision; exceptions such as a non-object first choice yield null.
     */
    private static ResponseDocument parseDocument(String raw) {
        JsonObject root = parseObject(raw); if (root == null) return null;
        try {
            if (root.has("choices") && root.get("choices").isJsonArray() && !root.getAsJsonArray("choices").isEmpty()) {
                JsonObject message = root.getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message");
                if (message != null && message.has("content") && message.get("content").isJsonPrimitive()) {
                    JsonObject decision = parseObject(message.get("content").getAsString());
                    if (decision != null) return new ResponseDocument(root, decision, message);
                }
            }
        } catch (Exception ignored) { return null; }
        return new ResponseDocument(root, root, null);
    }
    private record ResponseDocument(JsonObject root, JsonObject decision, JsonObject message) {
        /**
         * Edits touch only the parsed decision, so in envelope form it is re-encoded into
         * message.content before the whole root is printed.
         */
        String serialize() { if (message != null) message.addProperty("content", decision.toString()); return root.toString(); }
    }
    private static boolean visibleResponse(JsonObject object) {
        // Gson's getAsBoolean also accepts the string primitive "true", so a quoted flag counts as
        // visible.
        try { return object.has("respond") && object.get("respond").isJsonPrimitive() && object.get("respond").getAsBoolean()
                && object.has("response") && object.get("response").isJsonPrimitive(); } catch (Exception ignored) { return false; }
    }
    private static String stringValue(JsonObject object, String name) {
        // Missing or non-primitive fields read as empty strings, so callers never see null.
        if (!object.has(name) || !object.get(name).isJsonPrimitive()) return "";
        try { return object.get(name).getAsString(); } catch (Exception ignored) { return ""; }
    }
}
