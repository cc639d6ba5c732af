/*
 * Immutable view of one mind's personality state as seen by a given viewer, as returned by the
 * service's snapshot and mutation methods. The compact constructor replaces null inputs with empty
 * or default values, so readers can use most components directly.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

public record MindPersonalitySnapshot(
        UUID mindId,
        String mindName,
        String shortId,
        boolean archived,
        boolean active,
        boolean editable,
        String bodyStage,
        boolean humanForm,
        double affection,
        String affectionStage,
        MindPersonalityProfile profile,
        List<MindPersonalityStyleTrait> styleTraits,
        String advancedScript,
        HiveConfig.MindReplyColor replyColor,
        LegacyPersonalityImportState legacyImportState,
        boolean legacyImportAvailable,
        long revision
) {
    /**
     * mindId and replyColor are not normalized and may stay null. List.copyOf yields an
     * unmodifiable list and rejects null elements.
     */
    public MindPersonalitySnapshot {
        mindName = mindName == null ? "" : mindName;
        shortId = shortId == null ? "" : shortId;
        bodyStage = bodyStage == null ? "" : bodyStage;
        affectionStage = affectionStage == null ? "" : affectionStage;
        profile = profile == null ? MindPersonalityProfile.canonicalDefault() : profile;
        styleTraits = styleTraits == null ? List.of() : List.copyOf(styleTraits);
        advancedScript = advancedScript == null ? "" : advancedScript;
        legacyImportState =
                legacyImportState == null
                        ? LegacyPersonalityImportState.NOT_DECIDED
                        : legacyImportState;
        // Negative revisions are clamped, e.g. -3 becomes 0, so a snapshot never reports a
        // revision that the write methods would reject as invalid.
        revision = Math.max(0L, revision);
    }

    /**
     * Shorter form without customization data: no traits, empty script, null reply color,
     * NOT_DECIDED, and no import offer.
     */
    public MindPersonalitySnapshot(
            UUID mindId,
            String mindName,
            String shortId,
            boolean archived,
            boolean active,
            boolean editable,
            String bodyStage,
            boolean humanForm,
            double affection,
            String affectionStage,
            MindPersonalityProfile profile,
            long revision
    ) {
        this(
                mindId, mindName, shortId, archived, active, editable, bodyStage, humanForm,
                affection, affectionStage, profile, List.of(), "", null,
                LegacyPersonalityImportState.NOT_DECIDED, false, revision
        );
    }
}
