/*
 * Turns a raw text reply into a validated WarStrategyProposal, returning empty instead of throwing
 * whenever a check fails. parse requires a single JSON object with a known action, an exact
 * revision echo and targets drawn only from the legal set, while doctrine and rationale fall back
 * to defaults. parseReplyAliases unwraps a choices envelope, maps target aliases to UUIDs through
 * the alias table, takes out the bulletin and sends the rewritten object through parse, so both
 * paths share one set of checks.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class WarStrategyResponseParser {

    /**
     * Checked before any parsing; the alias path meets it twice, since its rewritten text, with
     * UUIDs in place of aliases, goes through parse again.
     */
    public static final int MAX_RESPONSE_LENGTH = 32_768;

    private WarStrategyResponseParser() {}

    /**
     * Pairs a proposal with a bulletin cut to at most 160 non-control characters and trimmed.
     */
    public record ParsedReply(WarStrategyProposal proposal, String bulletin) {
        public ParsedReply {
            bulletin = boundedBulletin(bulletin);
        }
    }

    /**
     * A runtime exception from Gson also ends as empty, so callers never see a partial proposal.
     */
    public static Optional<WarStrategyProposal> parse(String json, Collection<UUID> legalTargets,
                                                      long revision) {
        if (json == null || json.isBlank() || json.length() > MAX_RESPONSE_LENGTH) {
            return Optional.empty();
        }
        String text = json.trim();
        // Rejects early any text that is not one brace-balanced object ending at its last
        // character.
        if (!isExactlyOneJsonObject(text)) return Optional.empty();
        try {
            JsonElement root = JsonParser.parseString(text);
            if (!root.isJsonObject()) return Optional.empty();
            JsonObject object = root.getAsJsonObject();

            Optional<WarStrategyAction> action = readAction(object);
            if (action.isEmpty()) return Optional.empty();

            // A missing, non-numeric or different revision discards the reply: expecting 7 and
            // reading 6 gives empty.
            Optional<Long> echoedRevision = readInteger(object.get("revision"));
            if (echoedRevision.isEmpty() || echoedRevision.get() != revision) {
                return Optional.empty();
            }

            // An absent or null targetIds means no targets, but a present invalid list rejects the
            // reply.
            Optional<List<UUID>> targets = readTargets(object.get("targetIds"), legalTargets);
            if (targets.isEmpty()) return Optional.empty();

            WarStrategyDoctrine doctrine = readDoctrine(object.get("doctrine"));
            String rationale = readString(object.get("rationale")).orElse("");
            return Optional.of(new WarStrategyProposal(
                    action.get(), targets.get(), doctrine, revision, rationale));
        } catch (RuntimeException hostile) {
            return Optional.empty();
        }
    }

    public static Optional<WarStrategyProposal> parseAliases(
            String json, WarStrategyCompactProtocol.AliasTable aliases,
            Collection<UUID> freshLegalTargets, long revision) {
        return parseReplyAliases(json, aliases, freshLegalTargets, revision)
                .map(ParsedReply::proposal);
    }

    public static Optional<ParsedReply> parseReplyAliases(
            String json, WarStrategyCompactProtocol.AliasTable aliases,
            Collection<UUID> freshLegalTargets, long revision) {
        if (aliases == null || json == null || json.isBlank()
                || json.length() > MAX_RESPONSE_LENGTH) {
            return Optional.empty();
        }
        String text = json.trim();
        if (!isExactlyOneJsonObject(text)) return Optional.empty();
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (!parsed.isJsonObject()) return Optional.empty();
            // The string at choices[0].message.content is parsed as the real reply; a missing step
            // or wrong type throws and is caught as empty.
            if (parsed.getAsJsonObject().has("choices")) {
                parsed = JsonParser.parseString(parsed.getAsJsonObject().getAsJsonArray("choices").get(0)
                        .getAsJsonObject().getAsJsonObject("message").get("content").getAsString());
            }
            JsonObject object = parsed.getAsJsonObject().deepCopy();
            // Each targetIds entry must be a string alias; a non-array value or a non-string entry
            // gives empty, while an absent field yields an empty alias list.
            JsonElement targetElement = object.get("targetIds");
            List<String> targetAliases = new ArrayList<>();
            if (targetElement != null && !targetElement.isJsonNull()) {
                if (!targetElement.isJsonArray()) return Optional.empty();
                for (JsonElement entry : targetElement.getAsJsonArray()) {
                    Optional<String> alias = readString(entry);
                    if (alias.isEmpty()) return Optional.empty();
                    targetAliases.add(alias.get());
                }
            }
            // An empty result from the alias table rejects the reply.
            Optional<List<UUID>> resolved =
                    aliases.resolveTargets(targetAliases, freshLegalTargets);
            if (resolved.isEmpty()) return Optional.empty();
            // UUIDs are written back as strings so parse checks them again against the same legal
            // set.
            JsonArray uuids = new JsonArray();
            for (UUID target : resolved.get()) uuids.add(target.toString());
            object.add("targetIds", uuids);
            // A missing or non-string bulletin becomes the empty string.
            String bulletin = readString(object.get("bulletin")).orElse("");
            object.remove("bulletin");
            return parse(object.toString(), freshLegalTargets, revision)
                    .map(proposal -> new ParsedReply(proposal, bulletin));
        } catch (RuntimeException hostile) {
            return Optional.empty();
        }
    }

    /**
     * Same filter as the proposal rationale with a 160-character cap: control characters are
     * dropped, at most 160 kept characters are taken, then the result is trimmed.
     */
    private static String boundedBulletin(String raw) {
        if (raw == null || raw.isBlank()) return "";
        var cleaned = new StringBuilder(Math.min(raw.length(), 160));
        for (int index = 0; index < raw.length() && cleaned.length() < 160; index++) {
            char character = raw.charAt(index);
            if (!Character.isISOControl(character)) cleaned.append(character);
        }
        return cleaned.toString().trim();
    }

    /**
     * Counts brace depth outside string literals, with backslash escapes keeping \" inside a
     * string. For {"a":"}"} the quoted brace is skipped and the check passes; "{}x" fails because
     * depth reaches zero before the end, and an unclosed "{" falls through to false.
     */
    private static boolean isExactlyOneJsonObject(String text) {
        if (text.isEmpty() || text.charAt(0) != '{') return false;
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (character == '\\') {
                    escaped = true;
                } else if (character == '"') {
                    inString = false;
                }
                continue;
            }
            if (character == '"') {
                inString = true;
            } else if (character == '{') {
                depth++;
            } else if (character == '}') {
                depth--;
                if (depth == 0) return index == text.length() - 1;
                if (depth < 0) return false;
            }
        }
        return false;
    }

    /**
     * The name must match an enum constant exactly, case included.
     */
    private static Optional<WarStrategyAction> readAction(JsonObject object) {
        Optional<String> name = readString(object.get("action"));
        if (name.isEmpty()) return Optional.empty();
        try {
            return Optional.of(WarStrategyAction.valueOf(name.get()));
        } catch (IllegalArgumentException outsideVocabulary) {
            return Optional.empty();
        }
    }

    /**
     * A null legal set, or one holding only nulls, allows no target. Every entry must be a string
     * that parses as a UUID in the legal set or the whole list is rejected; repeats are kept once,
     * first seen first.
     */
    private static Optional<List<UUID>> readTargets(JsonElement element,
                                                    Collection<UUID> legalTargets) {
        Set<UUID> legal = new LinkedHashSet<>();
        if (legalTargets != null) {
            for (UUID candidate : legalTargets) {
                if (candidate != null) legal.add(candidate);
            }
        }
        if (element == null || element.isJsonNull()) return Optional.of(List.of());
        if (!element.isJsonArray()) return Optional.empty();
        JsonArray array = element.getAsJsonArray();
        var targets = new ArrayList<UUID>(array.size());
        for (JsonElement entry : array) {
            Optional<String> raw = readString(entry);
            if (raw.isEmpty()) return Optional.empty();
            UUID target;
            try {
                target = UUID.fromString(raw.get());
            } catch (IllegalArgumentException malformed) {
                return Optional.empty();
            }
            if (!legal.contains(target)) return Optional.empty();
            if (!targets.contains(target)) targets.add(target);
        }
        return Optional.of(List.copyOf(targets));
    }

    /**
     * A non-object doctrine gives NEUTRAL; otherwise each of the six axes is read on its own, so
     * one bad axis falls back to 0.5 without affecting the others.
     */
    private static WarStrategyDoctrine readDoctrine(JsonElement element) {
        if (element == null || !element.isJsonObject()) return WarStrategyDoctrine.NEUTRAL;
        JsonObject weights = element.getAsJsonObject();
        return new WarStrategyDoctrine(
                readAxis(weights, "aggression"),
                readAxis(weights, "caution"),
                readAxis(weights, "deception"),
                readAxis(weights, "territoriality"),
                readAxis(weights, "casualtyTolerance"),
                readAxis(weights, "calamityWillingness"));
    }

    /**
     * Missing, non-numeric or non-finite values give 0.5; otherwise the value is divided by 100
     * and clamped, so 75 gives 0.75, 250 gives 1.0 and -5 gives 0.0.
     */
    private static double readAxis(JsonObject weights, String key) {
        JsonElement element = weights.get(key);
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isNumber()) return 0.5;
        try {
            double value = element.getAsDouble();
            if (!Double.isFinite(value)) return 0.5;
            // Percent weights are scaled down to the 0..1 range.
            return Math.max(0.0, Math.min(1.0, value / 100.0));
        } catch (RuntimeException hostile) {
            return 0.5;
        }
    }

    /**
     * Only JSON numbers count; a numeric string such as "7" gives empty.
     */
    private static Optional<Long> readInteger(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isNumber()) return Optional.empty();
        try {
            return Optional.of(element.getAsLong());
        } catch (RuntimeException hostile) {
            return Optional.empty();
        }
    }

    /**
     * Only JSON string primitives count, so numbers and booleans give empty rather than their
     * text.
     */
    private static Optional<String> readString(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) return Optional.empty();
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (!primitive.isString()) return Optional.empty();
        return Optional.of(primitive.getAsString());
    }
}
