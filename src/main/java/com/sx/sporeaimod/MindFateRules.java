package com.sx.sporeaimod;

import java.util.Set;
import java.util.UUID;

final class MindFateRules {
    private MindFateRules() {
    }

    static boolean qualifiesForK2Sigh(UUID killedMindId, Set<UUID> livingHumanMindIds) {
        if (killedMindId == null || livingHumanMindIds == null || livingHumanMindIds.isEmpty()) {
            return false;
        }
        for (UUID humanMindId : livingHumanMindIds) {
            // A living human body of the killed mind itself does not count.
            if (humanMindId != null && !killedMindId.equals(humanMindId)) {
                return true;
            }
        }
        return false;
    }
}
