package com.sx.sporeaimod;

import java.util.UUID;

/** Precedence rules for native Mob target selectors. */
public final class NativeRivalTargetRules {
    private NativeRivalTargetRules() {
    }

    public static boolean accepts(UUID sourceMind, UUID targetMind, boolean nativeAccepted,
            boolean rivalCandidate, boolean relationPermits, boolean coreProtected,
            boolean peacefulHelper, boolean playerProtected) {
        if (sourceMind != null && sourceMind.equals(targetMind)) return false;
        if (coreProtected || peacefulHelper || playerProtected) return false;
        // Unless both sides belong to a mind, only the native selector decides.
        if (sourceMind == null || targetMind == null) return nativeAccepted;
        return relationPermits && (nativeAccepted || rivalCandidate);
    }
}
