/*
 * Turns a model's provocation verdict on a player's chat line into a hostile pursuit request,
 * keyed by mind and player. beginChat arms a transaction holding the normalized line and an expiry
 * tick; with local fallback it requests pursuit at once and marks the transaction consumed.
 * recordModelDecision pulls the latest player line out of the prompt, parses the response for a
 * true provocation flag, and marks every pending transaction for that mind whose text matches.
 * drain fires requests for marked, unconsumed, non-fallback transactions and prunes expired or
 * finished ones. The clear methods drop entries by mind, by player, or all at once.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Separates the AI's provocation decision from the transport of its dialogue text.
 *
 * Each player chat line arms a pending transaction. When a model response for the same
 * player line carries a provocation decision, the transaction is marked, and the next
 * server drain requests hostile pursuit for it. If the original player text never
 * appears in the model prompt, any supplied provocation intent is discarded because no
 * matching player utterance entered the deliberation.
 */
public final class ProtoProvocationSemanticBridge {
    /**
     * Prefix that precedes the quoted player line in a prompt; extractCurrentPlayerChat reads the
     * text after its last occurrence.
     */
    private static final String PLAYER_CHAT_MARKER =
            "\u3010\u73a9\u5bb6\u4e3b\u52a8\u4ea4\u6d41\u3011\u73a9\u5bb6\u8bf4\uff1a\u201c";
    /**
     * Lifetime of a transaction in game ticks, counted from the tick on which beginChat ran.
     */
    private static final long TRANSACTION_TTL_TICKS = 600L;

    /**
     * Holds one transaction per mind and player pair, so a new chat line from the same player to
     * the same mind replaces the earlier one.
     */
    private static final Map<Key, ChatTransaction> PENDING = new ConcurrentHashMap<>();

    private ProtoProvocationSemanticBridge() {
    }

    public static void beginChat(
            ServerPlayer player,
            UUID mindId,
            String playerText,
            boolean localProvocationFallback
    ) {
        if (player == null || mindId == null || playerText == null || playerText.isBlank()) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        Key key = new Key(mindId, player.getUUID());
        // With local fallback the transaction starts both consumed and provoked. drain therefore
        // never requests pursuit for it a second time and removes it on its next pass.
        ChatTransaction transaction = new ChatTransaction(
                normalize(playerText),
                now + TRANSACTION_TTL_TICKS,
                localProvocationFallback,
                false,
                localProvocationFallback
        );
        PENDING.put(key, transaction);
        if (localProvocationFallback) {
            ProtoHostilePursuitService.requestProvocation(player, mindId);
        }
    }

    /**
     * Marks pending transactions for the prompt's current player line as provoked when the
     * response carries a true "provocation" field.
     */
    public static void recordModelDecision(
            UUID mindId,
            String prompt,
            String sanitizedResponse
    ) {
        if (mindId == null || prompt == null || sanitizedResponse == null
                || sanitizedResponse.isBlank()) {
            return;
        }
        // Only the last marked player line in the prompt counts; if it is absent or empty, no
        // transaction is touched.
        String playerText = extractCurrentPlayerChat(prompt);
        if (playerText.isBlank()) {
            return;
        }
        if (!semanticProvocation(sanitizedResponse)) {
            return;
        }

        String normalized = normalize(playerText);
        // Matching is on mind and normalized text, not on player, so every player whose pending
        // line to this mind reads the same is marked. Expiry and the consumed flag carry over
        // unchanged.
        PENDING.replaceAll((key, transaction) -> {
            if (!key.mindId().equals(mindId) || !transaction.playerText().equals(normalized)) {
                return transaction;
            }
            return new ChatTransaction(
                    transaction.playerText(),
                    transaction.expiresAt(),
                    transaction.localProvocationFallback(),
                    true,
                    transaction.consumed()
            );
        });
    }

    /** Requests pursuit for model-decided provocations and drops expired or consumed transactions. */
    public static void drain(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.overworld().getGameTime();
        // ConcurrentHashMap iteration tolerates both the removals below and concurrent puts.
        for (Map.Entry<Key, ChatTransaction> entry : PENDING.entrySet()) {
            Key key = entry.getKey();
            ChatTransaction transaction = entry.getValue();
            if (now > transaction.expiresAt()) {
                // remove(key, value) deletes only while the entry still equals the transaction
                // that was read, so a differing transaction stored for the same key in the
                // meantime survives.
                PENDING.remove(key, transaction);
                continue;
            }
            if (transaction.modelProvocation()
                    && !transaction.localProvocationFallback()
                    && !transaction.consumed()) {
                // The transaction is dropped even when the player is offline, so that provocation
                // is never retried later.
                ServerPlayer player = server.getPlayerList().getPlayer(key.playerId());
                if (player != null) {
                    ProtoHostilePursuitService.requestProvocation(player, key.mindId());
                }
                PENDING.remove(key, transaction);
                continue;
            }
            if (transaction.consumed()) {
                PENDING.remove(key, transaction);
            }
        }
    }

    public static void clearMind(UUID mindId) {
        if (mindId != null) {
            PENDING.keySet().removeIf(key -> mindId.equals(key.mindId()));
        }
    }

    public static void clearPlayer(UUID playerId) {
        if (playerId != null) {
            PENDING.keySet().removeIf(key -> playerId.equals(key.playerId()));
        }
    }

    public static void clearAll() {
        PENDING.clear();
    }

    private static boolean semanticProvocation(String response) {
        try {
            JsonObject json = JsonParser.parseString(response).getAsJsonObject();
            // Accepts either a chat-completion style envelope, reading choices[0].message.content
            // as the decision, or a bare decision object. A missing content field or any other
            // parse error falls to the catch, which retries on the raw response with brace
            // extraction.
            if (json.has("choices")
                    && json.get("choices").isJsonArray()
                    && !json.getAsJsonArray("choices").isEmpty()) {
                JsonObject choice = json.getAsJsonArray("choices").get(0).getAsJsonObject();
                if (choice.has("message") && choice.get("message").isJsonObject()) {
                    String content = choice.getAsJsonObject("message").get("content").getAsString();
                    json = parseDecisionObject(content);
                }
            }
            // The provocation field must be present, non-null and read as boolean true; a value
            // that cannot be read as a boolean throws and ends in the catch.
            return json != null
                    && json.has("provocation")
                    && !json.get("provocation").isJsonNull()
                    && json.get("provocation").getAsBoolean();
        } catch (Exception ignored) {
            JsonObject json = parseDecisionObject(response);
            try {
                return json != null
                        && json.has("provocation")
                        && !json.get("provocation").isJsonNull()
                        && json.get("provocation").getAsBoolean();
            } catch (Exception ignoredAgain) {
                return false;
            }
        }
    }

    private static JsonObject parseDecisionObject(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception ignored) {
            // On a parse failure, this retries on the span from the first '{' to the last '}',
            // which strips surrounding prose. E.g. Sure: {"provocation":true} done parses as
            // {"provocation":true}.
            int start = text.indexOf('{');
            int end = text.lastIndexOf('}');
            if (start < 0 || end <= start) {
                return null;
            }
            try {
                return JsonParser.parseString(text.substring(start, end + 1)).getAsJsonObject();
            } catch (Exception ignoredAgain) {
                return null;
            }
        }
    }

    private static String extractCurrentPlayerChat(String prompt) {
        int start = prompt.lastIndexOf(PLAYER_CHAT_MARKER);
        if (start < 0) {
            return "";
        }
        start += PLAYER_CHAT_MARKER.length();
        // The end is the first terminator character after the marker. A missing terminator (-1) or
        // an empty quote yields an empty string.
        int end = prompt.indexOf('\u201d', start);
        return end <= start ? "" : prompt.substring(start, end).trim();
    }

    private static String normalize(String value) {
        // E.g. "  Hello   World " becomes "hello world", so case and spacing differences between
        // the chat text and the prompt text still match.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    private record Key(UUID mindId, UUID playerId) {
    }

    private record ChatTransaction(
            String playerText,
            long expiresAt,
            boolean localProvocationFallback,
            boolean modelProvocation,
            boolean consumed
    ) {
    }
}
