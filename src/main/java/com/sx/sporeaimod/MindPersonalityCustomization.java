/*
 * Immutable personality customization whose constructor replaces null fields with an empty trait
 * list, an empty script and NOT_DECIDED, so no accessor returns null.
 */
package com.sx.sporeaimod;

import java.util.List;

public record MindPersonalityCustomization(
        List<MindPersonalityStyleTrait> styleTraits,
        String advancedScript,
        LegacyPersonalityImportState legacyImportState
) {
    public MindPersonalityCustomization {
        // List.copyOf makes an unmodifiable copy and throws on null elements, so later changes to
        // the caller's list do not reach this record.
        styleTraits = styleTraits == null ? List.of() : List.copyOf(styleTraits);
        advancedScript = advancedScript == null ? "" : advancedScript;
        legacyImportState = legacyImportState == null ? LegacyPersonalityImportState.NOT_DECIDED : legacyImportState;
    }

    public static MindPersonalityCustomization canonicalDefault() {
        return new MindPersonalityCustomization(List.of(), "",
                LegacyPersonalityImportState.NOT_DECIDED);
    }
}
