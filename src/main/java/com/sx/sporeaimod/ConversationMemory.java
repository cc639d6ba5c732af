/*
 * Keeps an ordered history of player and hive lines and renders the most recent ones as a chat
 * transcript for a prompt. add trims text, skips blank lines and back-to-back duplicates from the
 * same speaker, and evicts the oldest entries; toPrompt prints only the tail.
 */
package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.Deque;

public final class ConversationMemory {

    private final Deque<Turn> turns = new ArrayDeque<>();

    public void addPlayer(String text) {
        add("PLAYER", text);
    }

    public void addHive(String text) {
        add("HIVE", text);
    }

    private void add(String speaker, String text) {
        if (text == null || text.isBlank()) {
            return;
        }
        // 去重：连续相同发言不重复存储
        String cleaned = text.trim();
        if (!turns.isEmpty()) {
            Turn last = turns.peekLast();
            if (last.speaker().equals(speaker) && last.message().equals(cleaned)) {
                return;
            }
        }
        turns.addLast(new Turn(speaker, cleaned));
        // Storage keeps twice the configured limit (12 when the config field is null) with a floor
        // of 4, so it holds more turns than toPrompt prints.
        int maxEntries = HiveConfig.MEMORY_CONTEXT_LIMIT != null
                ? HiveConfig.MEMORY_CONTEXT_LIMIT.get() * 2 : 12;
        if (maxEntries < 4) maxEntries = 4;
        while (turns.size() > maxEntries) {
            turns.removeFirst();
        }
    }

    public String toPrompt(String hiveName) {
        if (turns.isEmpty()) {
            return "最近没有特别的对话。";
        }
        StringBuilder sb = new StringBuilder();
        int maxEntries = HiveConfig.MEMORY_CONTEXT_LIMIT != null
                ? HiveConfig.MEMORY_CONTEXT_LIMIT.get() : 6;
        if (maxEntries < 2) maxEntries = 2;
        // Skips all but the last maxEntries turns; 10 stored with a limit of 6 starts printing at
        // index 4.
        int started = Math.max(0, turns.size() - maxEntries);
        int index = 0;
        for (Turn turn : turns) {
            if (index++ < started) continue;
            if ("HIVE".equals(turn.speaker())) {
                sb.append(hiveName);
            } else if ("PLAYER".equals(turn.speaker())) {
                sb.append("玩家");
            } else {
                sb.append(turn.speaker());
            }
            sb.append("：");
            sb.append(turn.message());
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Returns the live deque, so changes made by callers alter this memory directly.
     */
    public Deque<Turn> getTurns() {
        return turns;
    }

    public record Turn(String speaker, String message) {
    }

    /**
     * Appends as given, without the trim, blank, duplicate or size checks that add applies.
     */
    public void restoreTurn(String speaker, String message) {
        turns.addLast(new Turn(speaker, message));
    }

    public void clear() {
        turns.clear();
    }

    public void discardHiveExpressionHistory() {
        turns.removeIf(turn -> "HIVE".equals(turn.speaker()));
    }
}
