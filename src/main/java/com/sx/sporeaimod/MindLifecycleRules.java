package com.sx.sporeaimod;

import java.util.UUID;

/**
 * Mode-independent lifecycle rules. They intentionally contain no Minecraft state.
 */
final class MindLifecycleRules {

    private MindLifecycleRules() {}

    enum WorldRebirthMode {
        /** A permanently dead mind may be replaced while other minds still live. */
        REPLACE_PERMADEAD,
        /** Replacement requires a world without any living mind. */
        WORLD_EMPTY_ONLY
    }

    /** Only a mind that is not permanently dead can regenerate its lineage. */
    static boolean canLineageRegenerate(boolean permanentlyDead) {
        return !permanentlyDead;
    }

    /** Independent AI is suspended once the mind is permanently dead. */
    static boolean shouldSuspendIndependentAI(boolean permanentlyDead) {
        return permanentlyDead;
    }

    static boolean canUseOrdinaryChat(boolean archived, boolean permanentlyDead,
            boolean nativeRecoveryActive, boolean respawnScheduled) {
        return !archived && !permanentlyDead && !nativeRecoveryActive && !respawnScheduled;
    }

    static boolean canParticipateInWar(boolean archived, boolean permanentlyDead,
            boolean humanForm, boolean mindGirlDormant, boolean hasTrackedProto) {
        if (archived || permanentlyDead) return false;
        return humanForm ? !mindGirlDormant : hasTrackedProto;
    }

    static boolean canKeepWarCampaign(boolean archived, boolean permanentlyDead,
            boolean humanForm, boolean mindGirlDormant, boolean hasTrackedProto,
            boolean nativeRecoveryActive) {
        if (archived || permanentlyDead) return false;
        return humanForm ? !mindGirlDormant : hasTrackedProto || nativeRecoveryActive;
    }

    static boolean canExecuteWorldActions(boolean activeMind, boolean archived,
            boolean permanentlyDead, boolean hibernating, boolean humanForm,
            boolean mindGirlDormant, boolean hasTrackedProto) {
        if (!activeMind || archived || permanentlyDead || hibernating) return false;
        return humanForm ? !mindGirlDormant : hasTrackedProto;
    }

    static boolean shouldCreateWorldRebirthTicket(boolean rebirthEnabled,
            boolean otherLivingMindExists, WorldRebirthMode mode) {
        if (!rebirthEnabled || mode == null) return false;
        return mode == WorldRebirthMode.REPLACE_PERMADEAD || !otherLivingMindExists;
    }

    static boolean shouldSpawnTicket(boolean rebirthEnabled, WorldRebirthMode mode,
            int activeMindCount, int maxMindCount) {
        if (!rebirthEnabled || mode == null) return false;
        if (maxMindCount <= 0 || activeMindCount >= maxMindCount) return false;
        return mode != WorldRebirthMode.WORLD_EMPTY_ONLY || activeMindCount == 0;
    }

    /** World rebirth must allocate a new identity rather than reuse the archived one. */
    static boolean isNewWorldMindId(UUID archivedMindId, UUID candidateMindId) {
        return candidateMindId != null && !candidateMindId.equals(archivedMindId);
    }
}
