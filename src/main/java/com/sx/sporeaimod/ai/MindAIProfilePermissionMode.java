package com.sx.sporeaimod.ai;

/**
 * Who may change a Mind's AI profile selection besides server operators.
 * OP_ONLY: operators only; GLOBAL_ALLOWLIST: plus global grants; PER_MIND_ALLOWLIST: plus grants
 * for that Mind; HYBRID (default): plus either kind of grant.
 */
public enum MindAIProfilePermissionMode {
    OP_ONLY,
    GLOBAL_ALLOWLIST,
    PER_MIND_ALLOWLIST,
    HYBRID
}
