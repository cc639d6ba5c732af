/*
 * Keeps a process-wide, concurrency-safe map from mind ID to its latest relation context text.
 */
package com.sx.sporeaimod;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MindRelationContextCache {
    private static final ConcurrentHashMap<UUID, String> CONTEXT = new ConcurrentHashMap<>();

    private MindRelationContextCache() {
    }

    /**
     * Null or blank facts remove the entry, so get returns "" instead of stale text.
     */
    public static void put(UUID mindId, String facts) {
        if (mindId == null) return;
        String safe = facts == null ? "" : facts.trim();
        if (safe.isBlank()) CONTEXT.remove(mindId);
        else CONTEXT.put(mindId, safe);
    }

    public static String get(UUID mindId) {
        return mindId == null ? "" : CONTEXT.getOrDefault(mindId, "");
    }

    public static void clearMind(UUID mindId) {
        if (mindId != null) CONTEXT.remove(mindId);
    }

    public static void clearAll() {
        CONTEXT.clear();
    }
}
