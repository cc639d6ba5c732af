package com.sx.sporeaimod;

public final class MindBodyStageRules {
    private MindBodyStageRules() {}

    // PRIMAL_FORM is kept as is. A legacy human state or a legal humanoid body raises
    // the stage to at least HUMANOID, never to PRIMAL_FORM by inference alone.
    public static MindBodyStage migrateLegacy(MindBodyStage current, boolean legacyHumanState,
                                              boolean hasLegalHumanoidBody) {
        MindBodyStage resolved = current == null ? MindBodyStage.CORE_ONLY : current;
        if (resolved == MindBodyStage.PRIMAL_FORM) return resolved;
        if (!legacyHumanState && !hasLegalHumanoidBody) return resolved;
        return merge(resolved, MindBodyStage.HUMANOID);
    }

    public static MindBodyStage merge(MindBodyStage first, MindBodyStage second) {
        MindBodyStage a = first == null ? MindBodyStage.CORE_ONLY : first;
        MindBodyStage b = second == null ? MindBodyStage.CORE_ONLY : second;
        int aRank = progressionRank(a);
        int bRank = progressionRank(b);
        if (aRank > bRank) return a;
        if (bRank > aRank) return b;
        return b; // equal rank: the second stage wins
    }

    private static int progressionRank(MindBodyStage stage) {
        return switch (stage) {
            case CORE_ONLY -> 0;
            case FIRST_COCOON -> 1;
            case INITIAL_FORM -> 2;
            case ADAPTING -> 3;
            case HUMANIZATION_READY -> 4;
            case HUMANIZING -> 5;
            case HUMANOID, PRIMAL_FORM -> 6;
        };
    }
}
