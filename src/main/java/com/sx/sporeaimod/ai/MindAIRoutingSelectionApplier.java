/*
 * Translates one Mind's selected profile ids into registry entries using a catalog: an empty
 * selection clears the Mind; otherwise both the provider override and the request profile are
 * written, and each write bumps the registry revision.
 */
package com.sx.sporeaimod.ai;

import java.util.UUID;

public final class MindAIRoutingSelectionApplier {
    private static final AIProviderTarget MISSING_INDEPENDENT_PROVIDER =
            new AIProviderTarget("INDEPENDENT_PROFILE_MISSING", "", "", "");

    private MindAIRoutingSelectionApplier() {
    }

    public static void apply(
            UUID mindId,
            MindAIRoutingSelection selection,
            MindAIRoutingProfileCatalog catalog,
            MindAIRoutingRegistry registry
    ) {
        if (mindId == null || registry == null) {
            return;
        }
        MindAIRoutingProfileCatalog effectiveCatalog = catalog == null ? MindAIRoutingProfileCatalog.empty() : catalog;
        if (selection == null || selection.isEmpty()) {
            registry.clear(mindId);
            return;
        }

        AIProviderTarget provider = null;
        // A blank provider id removes any override, while an id absent from the catalog installs
        // the placeholder target, so an override stays in place rather than being removed.
        if (!selection.providerProfileId().isBlank()) {
            provider = effectiveCatalog.providerProfile(selection.providerProfileId());
            if (provider == null) {
                provider = MISSING_INDEPENDENT_PROVIDER;
            }
        }
        // Unlike providers, an unknown request profile id maps to null and removes the Mind's
        // request profile.
        MindAIRequestProfile requestProfile = selection.requestProfileId().isBlank()
                ? null
                : effectiveCatalog.requestProfile(selection.requestProfileId());

        registry.setProviderOverride(mindId, provider);
        registry.setRequestProfile(mindId, requestProfile);
    }
}
