/*
 * Chooses at most limit long-term memories for a prompt. Memories containing a critical marker
 * come first in list order. Remaining slots go to non-critical memories that share character
 * bigrams with the player text or events, ranked by weighted overlap. Overlap with recent
 * conversation only breaks ties.
 */
package com.sx.sporeaimod.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class LongTermMemorySelector {
    private static final List<String> CRITICAL_MARKERS = List.of("绝不遗忘", "永远记住", "永久记忆");

    private LongTermMemorySelector() {
    }

    public static List<String> select(List<String> memories, String playerText, List<String> events,
                                      String recentConversation, AIRequestRoute route, int limit) {
        // A null or empty list or a non-positive limit yields an empty result.
        if (memories == null || memories.isEmpty() || limit <= 0) return List.of();
        int boundedLimit = Math.min(limit, memories.size());
        String playerContext = normalize(safe(playerText));
        String eventContext = normalize(events == null ? "" : String.join(" ", events));
        String recentContext = normalize(safe(recentConversation));
        List<MemoryScore> scored = new ArrayList<>();
        for (int index = 0; index < memories.size(); index++) {
            String memory = memories.get(index);
            if (memory == null || memory.isBlank()) continue;
            // Player overlap weighs four times and event overlap twice; for example, 2 player
            // bigrams plus 1 event bigram scores 2*4+1*2=10.
            int currentScore = score(playerContext, memory) * 4 + score(eventContext, memory) * 2;
            int recentScore = score(recentContext, memory);
            scored.add(new MemoryScore(memory, currentScore, recentScore, index, isCritical(memory)));
        }
        List<String> selected = new ArrayList<>(boundedLimit);
        Set<Integer> selectedIndexes = new HashSet<>();
        // Critical memories alone can fill the whole limit, leaving no room for scored ones.
        scored.stream().filter(MemoryScore::critical)
                .sorted(Comparator.comparingInt(MemoryScore::index))
                .limit(boundedLimit)
                .forEach(entry -> add(entry, selected, selectedIndexes));
        // Memories matched only by recent conversation (current score 0) are never picked. Ties
        // fall to the higher recent score and then to the later list index.
        if (selected.size() < boundedLimit) scored.stream()
                .filter(entry -> !entry.critical() && entry.currentScore() > 0)
                .sorted(Comparator.comparingInt(MemoryScore::currentScore).reversed()
                        .thenComparing(Comparator.comparingInt(MemoryScore::recentScore).reversed())
                        .thenComparing(Comparator.comparingInt(MemoryScore::index).reversed()))
                .filter(entry -> !selectedIndexes.contains(entry.index()))
                .limit(boundedLimit - selected.size())
                .forEach(entry -> add(entry, selected, selectedIndexes));
        // The result is an immutable copy.
        return List.copyOf(selected);
    }

    private static void add(MemoryScore entry, List<String> selected, Set<Integer> selectedIndexes) {
        selected.add(entry.memory());
        selectedIndexes.add(entry.index());
    }

    /**
     * Counts the context bigrams found in the memory, repeats included; context "abab" gives ab,
     * ba, ab, so memory "xab" scores 2.
     */
    private static int score(String context, String memory) {
        if (context.isBlank()) return 0;
        String normalizedMemory = normalize(memory);
        int score = 0;
        for (String gram : bigrams(context)) if (normalizedMemory.contains(gram)) score++;
        return score;
    }

    private static boolean isCritical(String memory) {
        return CRITICAL_MARKERS.stream().anyMatch(memory::contains);
    }

    private static List<String> bigrams(String text) {
        // Spaces and punctuation are stripped before pairing, and a one-character context becomes
        // a single gram of itself.
        String compact = text.replaceAll("[^\\p{L}\\p{N}]", "");
        if (compact.length() < 2) return compact.isEmpty() ? List.of() : List.of(compact);
        List<String> grams = new ArrayList<>();
        for (int i = 0; i < compact.length() - 1; i++) grams.add(compact.substring(i, i + 2));
        return grams;
    }

    private static String normalize(String value) {
        return safe(value).trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private record MemoryScore(String memory, int currentScore, int recentScore, int index, boolean critical) {
    }
}
