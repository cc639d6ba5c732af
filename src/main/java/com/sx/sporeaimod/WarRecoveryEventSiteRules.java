package com.sx.sporeaimod;

/** Whether a stored recovery event site may be presented. */
public final class WarRecoveryEventSiteRules {
    private WarRecoveryEventSiteRules() {
    }

    public static boolean presentable(
            boolean recoveryActive,
            String storedDimension,
            String loadedDimension,
            boolean originPresent,
            boolean chunkLoaded) {
        // Requires an active recovery, a matching non-blank dimension, a present
        // origin and a loaded chunk.
        return recoveryActive
                && storedDimension != null
                && !storedDimension.isBlank()
                && storedDimension.equals(loadedDimension)
                && originPresent
                && chunkLoaded;
    }
}
