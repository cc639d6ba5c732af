package com.sx.sporeaimod.ai;

/**
 * Pure edit-permission decision for a Mind's AI profile selection; a null mode counts as HYBRID.
 */
public final class MindAIProfilePermissionRules {
    private MindAIProfilePermissionRules() {
    }

    public static boolean canEdit(MindAIProfilePermissionMode mode, boolean isOp, boolean globalEditor, boolean mindEditor) {
        if (isOp) {
            return true;
        }
        return switch (mode == null ? MindAIProfilePermissionMode.HYBRID : mode) {
            case OP_ONLY -> false;
            case GLOBAL_ALLOWLIST -> globalEditor;
            case PER_MIND_ALLOWLIST -> mindEditor;
            case HYBRID -> globalEditor || mindEditor;
        };
    }
}
