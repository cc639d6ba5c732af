/*
 * Inserts an offspring candidate through caller callbacks, first letting it inherit from the
 * parent mind when one is given. The bounded variant refuses parented births when
 * WarLoadedUnitCapRules.withinCap rejects the counts. The insert callback's result is returned.
 */
package com.sx.sporeaimod;

import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class MindNativeOffspringBirth {
    private MindNativeOffspringBirth() {
    }

    // Births with a parent mind are refused once the loaded unit cap is exceeded.
    public static boolean insertBounded(UUID parentMindId, int loadedParticipants, int conflictParticipantCap,
                                        Consumer<UUID> inheritFromParent, BooleanSupplier insertCandidate) {
        // Births with a null parent skip the cap check, so this check never refuses them.
        if (parentMindId != null
                && !WarLoadedUnitCapRules.withinCap(loadedParticipants, conflictParticipantCap)) {
            // On refusal, neither callback runs.
            return false;
        }
        return insert(parentMindId, inheritFromParent, insertCandidate);
    }

    public static boolean insert(UUID parentMindId,
                                 Consumer<UUID> inheritFromParent,
                                 BooleanSupplier insertCandidate) {
        if (parentMindId != null) {
            // Inheritance runs before insertion, even if insertion then returns false.
            inheritFromParent.accept(parentMindId);
        }
        return insertCandidate.getAsBoolean();
    }
}
