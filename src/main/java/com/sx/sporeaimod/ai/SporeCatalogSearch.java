/*
 * Ranks catalog candidates against a free-text query. topK first looks for exactly one candidate
 * that the query names outright, by id, short id, name, alias or a Han fragment of the name, and
 * returns it alone. Otherwise every candidate gets a score from exact matches, substring hits,
 * shared concept groups and character bigrams, and the best ones are returned in stable order. All
 * text is compared after normalize trims it, lowercases it and collapses its whitespace.
 */
package com.sx.sporeaimod.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class SporeCatalogSearch {
    public record Candidate(String id, String name, String tags, String description, List<String> aliases) {
        /**
         * Replaces nulls with empty values and copies aliases into an immutable list. Later
         * methods can then call string methods without null checks.
         */
        public Candidate {
            id = id == null ? "" : id;
            name = name == null ? "" : name;
            tags = tags == null ? "" : tags;
            description = description == null ? "" : description;
            aliases = aliases == null ? List.of() : List.copyOf(aliases);
        }
    }

    /**
     * Synonym groups. A query and a candidate that both contain any term of the same group share
     * that concept, even when their wording differs.
     */
    private static final List<List<String>> CONCEPT_GROUPS = List.of(
        List.of("水下", "水生", "深水", "海里", "海洋", "underwater", "aquatic"),
        List.of("空中", "天空", "飞行", "空袭", "air", "flying"),
        List.of("远程", "火力", "炮击", "射击", "ranged", "artillery"),
        List.of("侦察", "巡逻", "定位", "scout", "recon"),
        List.of("护卫", "保镖", "防御", "肉盾", "guard", "tank"),
        List.of("攻城", "破墙", "堡垒", "siege")
    );

    private SporeCatalogSearch() {}

    public static List<Candidate> topK(String query, List<Candidate> allowed, int limit) {
        if (allowed == null || allowed.isEmpty() || limit <= 0) {
            return List.of();
        }
        String normalizedQuery = normalize(query);
        // A single unambiguous explicit reference beats scoring entirely. The result then has one
        // element whatever the limit.
        Candidate explicit = explicitMatch(normalizedQuery, allowed);
        if (explicit != null) {
            return List.of(explicit);
        }
        // The limit is capped at the list size. Null entries are skipped, so the result can still
        // be shorter than the limit.
        int boundedLimit = Math.min(limit, allowed.size());
        List<ScoredCandidate> scored = new ArrayList<>(allowed.size());
        for (int index = 0; index < allowed.size(); index++) {
            Candidate candidate = allowed.get(index);
            if (candidate == null) {
                continue;
            }
            scored.add(new ScoredCandidate(candidate, score(normalizedQuery, candidate), index));
        }
        // Sorts by descending score, and equal scores keep their input order. Zero-score
        // candidates still fill the remaining slots.
        scored.sort(Comparator.comparingInt(ScoredCandidate::score).reversed()
            .thenComparingInt(ScoredCandidate::originalIndex));
        return scored.stream().limit(boundedLimit).map(ScoredCandidate::candidate).toList();
    }

    /**
     * Expects a non-null query that is already normalized, as topK passes it, because candidate
     * fields are normalized before comparison.
     */
    public static Candidate explicitMatch(String query, List<Candidate> allowed) {
        if (query.isBlank()) {
            return null;
        }
        Candidate matched = null;
        for (Candidate candidate : allowed) {
            if (candidate == null || !explicitlyReferences(query, candidate)) {
                continue;
            }
            // A second match makes the reference ambiguous. Returning null then sends topK to
            // scoring instead.
            if (matched != null) {
                return null;
            }
            matched = candidate;
        }
        return matched;
    }

    private static boolean explicitlyReferences(String query, Candidate candidate) {
        // Whitespace is removed from the query only for the Han-fragment check. The token checks
        // below use the query with its spaces.
        String compactQuery = compact(query);
        String id = normalize(candidate.id());
        String shortId = id.startsWith("spore:") ? id.substring("spore:".length()) : id;
        String name = normalize(candidate.name());
        if (containsExplicitToken(query, id) || containsExplicitToken(query, shortId)
            || containsExplicitToken(query, name)) {
            return true;
        }
        for (String alias : candidate.aliases()) {
            if (containsExplicitToken(query, normalize(alias))) {
                return true;
            }
        }
        String compactName = compact(name);
        if (!containsHan(compactName)) {
            return false;
        }
        // Tries name fragments longest first, down to length 2. A fragment counts only if it holds
        // at least two Han characters, so for a four-character Han name the query matches if it
        // contains any two adjacent characters of that name.
        for (int length = compactName.length(); length >= 2; length--) {
            for (int start = 0; start + length <= compactName.length(); start++) {
                String fragment = compactName.substring(start, start + length);
                if (hanCount(fragment) >= 2 && compactQuery.contains(fragment)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean containsExplicitToken(String query, String token) {
        // Tokens shorter than two characters never match. A blank name or a one-letter alias can
        // therefore never be an explicit reference.
        return token != null && token.length() >= 2 && query.contains(token);
    }

    /**
     * For example, the query "sieger" against id "spore:sieger" with no aliases scores 900 (short
     * id) + 400 (substring) + 120 (the siege concept group, since both contain "siege") + 5
     * bigrams × 8 = 1460.
     */
    private static int score(String query, Candidate candidate) {
        if (query.isBlank()) {
            return 0;
        }
        String id = normalize(candidate.id());
        String shortId = id.startsWith("spore:") ? id.substring("spore:".length()) : id;
        String name = normalize(candidate.name());
        String tags = normalize(candidate.tags());
        String description = normalize(candidate.description());
        // The aliases are only lowercased here, not trimmed or whitespace-collapsed, before they
        // join the searchable text.
        String aliases = String.join(" ", candidate.aliases()).toLowerCase(Locale.ROOT);
        String searchable = String.join(" ", id, shortId, name, tags, description, aliases);
        int score = 0;
        if (query.equals(id)) score += 1000;
        if (query.equals(shortId)) score += 900;
        if (!name.isBlank() && query.equals(name)) score += 800;
        if (candidate.aliases().stream().map(SporeCatalogSearch::normalize).anyMatch(query::equals)) score += 750;
        if (searchable.contains(query)) score += 400;
        // Each group adds 120 at most once, however many of its terms match.
        for (List<String> group : CONCEPT_GROUPS) {
            if (containsAny(query, group) && containsAny(searchable, group)) {
                score += 120;
            }
        }
        // Repeated bigrams each count. The query "aaa" gives "aa" twice, so it adds 16 when the
        // text contains "aa".
        for (String gram : bigrams(query)) {
            if (searchable.contains(gram)) {
                score += 8;
            }
        }
        return score;
    }

    private static boolean containsAny(String text, List<String> terms) {
        for (String term : terms) {
            if (text.contains(term)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> bigrams(String text) {
        // Keeps only letters, digits and colons. A query of one kept character becomes a single
        // one-character gram.
        String compact = text.replaceAll("[^\\p{L}\\p{N}:]", "");
        if (compact.length() < 2) {
            return compact.isEmpty() ? List.of() : List.of(compact);
        }
        List<String> grams = new ArrayList<>();
        for (int i = 0; i < compact.length() - 1; i++) {
            grams.add(compact.substring(i, i + 2));
        }
        return grams;
    }

    private static String compact(String value) {
        return normalize(value).replaceAll("\\s+", "");
    }

    private static boolean containsHan(String value) {
        return hanCount(value) > 0;
    }

    private static int hanCount(String value) {
        int count = 0;
        for (int i = 0; i < value.length(); i++) {
            if (Character.UnicodeScript.of(value.charAt(i)) == Character.UnicodeScript.HAN) {
                count++;
            }
        }
        return count;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * originalIndex holds the position in the allowed list and serves only as the tie-breaker in
     * the sort.
     */
    private record ScoredCandidate(Candidate candidate, int score, int originalIndex) {}
}
