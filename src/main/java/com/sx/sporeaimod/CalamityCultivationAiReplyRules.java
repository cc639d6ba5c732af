/*
 * Decides whether an AI reply approves cultivation. It accepts the bare object {"cultivate": true}
 * or a chat-completion response whose first choice's message content is that object. Bodies over
 * 16384 characters, content over 256 characters, and any parse or shape error give false.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class CalamityCultivationAiReplyRules {
    private CalamityCultivationAiReplyRules() {
    }

    public static boolean approved(String body) {
        if (body == null || body.isBlank() || body.length() > 16384) return false;
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            // A "choices" field marks a chat-completion envelope; the first choice's message
            // content is parsed again as the real answer.
            if (root.has("choices")) {
                String content = root.getAsJsonArray("choices").get(0).getAsJsonObject()
                        .getAsJsonObject("message").get("content").getAsString();
                if (content.length() > 256) return false;
                root = JsonParser.parseString(content).getAsJsonObject();
            }
            JsonElement value = root.get("cultivate");
            // Exactly one key is allowed, so extra fields, the string "true" or false all reject.
            return root.size() == 1
                    && value != null
                    && value.isJsonPrimitive()
                    && value.getAsJsonPrimitive().isBoolean()
                    && value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
