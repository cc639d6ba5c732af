package com.sx.sporeaimod;

import java.util.Locale;

/**
 * Decides which effects a Mind Girl rejects: Spore effects unless they come
 * from a trusted armor transfer, and harmful effects from other namespaces.
 */
public final class MindGirlEffectImmunityRules {
    private MindGirlEffectImmunityRules() {
    }

    public static boolean shouldReject(String namespace, String path, boolean trustedArmorTransfer) {
        String safeNamespace = namespace == null ? "" : namespace.trim().toLowerCase(Locale.ROOT);
        String safePath = path == null ? "" : path.trim().toLowerCase(Locale.ROOT);
        if ("spore".equals(safeNamespace)) {
            return !trustedArmorTransfer;
        }
        return safePath.contains("poison") || safePath.contains("wither")
                || safePath.contains("infection") || safePath.contains("marker")
                || safePath.contains("madness");
    }
}
