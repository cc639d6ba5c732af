package com.sx.sporeaimod;

import java.util.UUID;

/** Pure routing rules for war chatter about core attacks and core destruction. */
public final class MindCoreConflictDialogueRules {
    private MindCoreConflictDialogueRules() {
    }

    /**
     * Returns the side that receives the event dialogue. Core attacks and core
     * destruction both go to the secondary mind; self events and other event
     * types remain outside the war-dialogue route.
     */
    public static UUID audienceMind(
            MindRelationEvent.Type type,
            UUID primaryMindId,
            UUID secondaryMindId
    ) {
        if (primaryMindId == null || secondaryMindId == null
                || primaryMindId.equals(secondaryMindId)) {
            return null;
        }

        return type == MindRelationEvent.Type.CORE_ATTACK || type == MindRelationEvent.Type.CORE_DESTROYED
                ? secondaryMindId
                : null;
    }

    /**
     * The key includes the audience side, relation pair and exact event; unrelated
     * events therefore do not contend for each other's cooldown slot.
     */
    public static String cooldownKey(
            String relationKey,
            UUID audienceMindId,
            MindRelationEvent.Type type
    ) {
        if (relationKey == null || relationKey.isBlank()
                || audienceMindId == null || type == null) {
            return "";
        }
        return relationKey + "|" + audienceMindId + "|" + type.name();
    }

    public static boolean mayEmit(long now, long lastEmitted, long cooldownTicks) {
        return now - lastEmitted >= Math.max(0L, cooldownTicks);
    }
}
