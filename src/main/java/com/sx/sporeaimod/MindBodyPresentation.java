package com.sx.sporeaimod;

public final class MindBodyPresentation {
    private MindBodyPresentation() {}

    public static boolean usesInitialForm(MindBodyStage stage) {
        return stage == MindBodyStage.INITIAL_FORM || stage == MindBodyStage.ADAPTING
                || stage == MindBodyStage.HUMANIZATION_READY || stage == MindBodyStage.HUMANIZING
                || stage == MindBodyStage.PRIMAL_FORM;
    }

    public static MindBodyStage reconcileStoredStage(String stored, boolean legacyHuman,
                                                     boolean legalBody) {
        MindBodyStage stage = MindBodyStage.fromStoredName(stored);
        // Only CORE_ONLY (also the result for a missing or unknown stored stage) is
        // inferred from the legacy human state or a legal humanoid body.
        if (stage != MindBodyStage.CORE_ONLY) return stage;
        return MindBodyStageRules.migrateLegacy(stage, legacyHuman, legalBody);
    }

    // Raises the stage to at least INITIAL_FORM; a later stage is never moved backwards.
    public static MindBodyStage afterFirstCocoon(MindBodyStage stage) {
        return MindBodyStageRules.merge(stage, MindBodyStage.INITIAL_FORM);
    }

    public static float wingAngle(float ageInTicks, boolean mirrored) {
        float angle = (float) Math.sin(ageInTicks * 0.08F) * 0.12F;
        return mirrored ? -angle : angle;
    }
}
