package com.sx.sporeaimod;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/** Pure source provenance selection with defensive cycle protection. */
public final class MindCombatSourceRules {
    private static final int MAX_OWNER_DEPTH = 16;

    private MindCombatSourceRules() {}

    /** Follows the owner chain to its root; returns null on a cycle or a chain deeper than the limit. */
    public static <T> T resolve(T causingEntity, T directEntity, Function<? super T, ? extends T> ownerResolver) {
        T current = causingEntity != null ? causingEntity : directEntity;
        if (current == null || ownerResolver == null) {
            return current;
        }

        Set<T> visited = new HashSet<>();
        for (int depth = 0; depth < MAX_OWNER_DEPTH; depth++) {
            if (!visited.add(current)) {
                return null;
            }
            T parent = ownerResolver.apply(current);
            if (parent == null) {
                return current;
            }
            current = parent;
        }
        return null;
    }
}
