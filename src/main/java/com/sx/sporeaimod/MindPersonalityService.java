/*
 * Serves the personality editor: it builds a per-viewer snapshot of a mind's personality,
 * affection and permissions, and it applies edits, resets and the one-time legacy-template import
 * or dismissal. Every write runs the same gate in the same order: request shape, view permission,
 * archive state, edit permission, any operation-specific checks, then an optimistic revision check
 * against MindPersonalitySavedData followed by a conditional try* write. All state is read from
 * world data attached to the overworld, so results do not depend on the player's dimension. After
 * a successful edit, reset or import the AI controller is told the revision changed, and every
 * successful reply carries a fresh snapshot.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class MindPersonalityService {
    /**
     * Affection used for a viewer with no stored value for this mind; it is passed as the fallback
     * to getStoredAffection, so it also sets the affection stage such a viewer sees.
     */
    private static final double DEFAULT_AFFECTION = 50.0D;

    private MindPersonalityService() {
    }

    /**
     * Gathers fields from three world-data stores plus config, without any permission check of its
     * own; callers must check view permission first.
     */
    private static MindPersonalitySnapshot buildSnapshot(ServerPlayer viewer, UUID mindId) {
        ServerLevel overworld = viewer.serverLevel().getServer().overworld();
        HiveWorldData hive = HiveWorldData.get(overworld);
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        MindPersonalitySavedData personalities = MindPersonalitySavedData.get(overworld);
        boolean archived = multi.isArchived(mindId);
        // An archived mind is never editable, even for a player that canEdit accepts, so the UI
        // sees the same rule the write methods enforce.
        boolean editable = !archived && MindAIProfilePermissionService.canEdit(viewer, mindId);
        // Calling equals on mindId means a viewer with no active mind (null) simply gets false.
        boolean active = mindId.equals(hive.getActiveMind(viewer.getUUID()));
        MindBodyStage stage = hive.getBodyStage(mindId);
        boolean humanForm = stage == MindBodyStage.HUMANOID;
        double affection = hive.getStoredAffection(mindId, viewer.getUUID(), DEFAULT_AFFECTION);
        String affectionStage = new HiveAffection(affection).stage();
        LegacyPersonalityImportState importState = personalities.legacyImportState(mindId);
        // The import offer needs all three conditions: the viewer can edit, no import decision has
        // been made yet, and the configured personality text currently counts as a legacy
        // template.
        boolean legacyImportAvailable = editable
                && importState == LegacyPersonalityImportState.NOT_DECIDED
                && MindPersonalityCustomizationRules.hasLegacyTemplate(HiveConfig.PERSONALITY.get());
        // Arguments are positional and must follow the record's component order exactly.
        return new MindPersonalitySnapshot(
                mindId,
                hive.getMindName(mindId),
                MindIdentityManager.shortId(mindId),
                archived,
                active,
                editable,
                stage.name(),
                humanForm,
                affection,
                affectionStage,
                personalities.profile(mindId),
                personalities.styleTraits(mindId),
                personalities.advancedScript(mindId),
                personalities.replyColor(mindId),
                importState,
                legacyImportAvailable,
                personalities.revision(mindId)
        );
    }

    /**
     * Returns null rather than a result object when the viewer may not view the mind, so callers
     * must null-check. Archived minds still pass here; only editing is blocked for them.
     */
    public static MindPersonalitySnapshot snapshot(ServerPlayer viewer, UUID mindId) {
        if (!MindAIProfilePermissionService.canView(viewer, mindId)) {
            return null;
        }
        return buildSnapshot(viewer, mindId);
    }

    /**
     * Full edit: replaces profile, style traits, advanced script and reply color in one
     * conditional write. expectedRevision must equal the stored revision, so two editors working
     * from the same snapshot cannot both succeed.
     */
    public static MindPersonalityMutationResult mutate(
            ServerPlayer actor,
            UUID mindId,
            MindPersonalityProfile requested,
            java.util.List<MindPersonalityStyleTrait> requestedTraits,
            String requestedAdvancedScript,
            HiveConfig.MindReplyColor requestedReplyColor,
            long expectedRevision
    ) {
        // Snapshots clamp revisions to zero or more, so a negative expected revision can never
        // match and is rejected up front.
        if (actor == null || mindId == null || requested == null || expectedRevision < 0L) {
            return MindPersonalityMutationResult.of(MindPersonalityMutationResult.Reason.INVALID_REQUEST);
        }
        // The first two rejections carry no snapshot; from the archive check on, every failure
        // returns current state so the client can refresh its view.
        if (!MindAIProfilePermissionService.canView(actor, mindId)) {
            return MindPersonalityMutationResult.of(MindPersonalityMutationResult.Reason.MIND_NOT_FOUND);
        }
        ServerLevel overworld = actor.serverLevel().getServer().overworld();
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        if (multi.isArchived(mindId)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.ARCHIVED_MIND,
                    buildSnapshot(actor, mindId)
            );
        }
        if (!MindAIProfilePermissionService.canEdit(actor, mindId)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.NO_PERMISSION,
                    buildSnapshot(actor, mindId)
            );
        }

        // Copies the requested fields into a new profile through its constructor, and that copy is
        // what gets stored.
        MindPersonalityProfile clamped = new MindPersonalityProfile(
                requested.yandere(),
                requested.tsundere(),
                requested.aloof(),
                requested.gentle(),
                requested.sharpTongue(),
                requested.dominant(),
                requested.fungalTone()
        );
        // The write uses the traits and script returned by validation rather than the raw
        // arguments.
        MindPersonalityCustomizationRules.Validation validation =
                MindPersonalityCustomizationRules.validate(requestedTraits, requestedAdvancedScript);
        if (!validation.valid()) {
            return new MindPersonalityMutationResult(
                    validationReason(validation.error()),
                    buildSnapshot(actor, mindId)
            );
        }
        MindPersonalitySavedData personalities = MindPersonalitySavedData.get(overworld);
        long currentRevision = personalities.revision(mindId);
        // Early stale check; it avoids the write when the caller's snapshot is already outdated.
        if (currentRevision != expectedRevision) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(actor, mindId)
            );
        }
        // trySet is also given the expected revision; a false return is reported as
        // STALE_REVISION, the same as the early check.
        if (!personalities.trySet(
                mindId,
                clamped,
                validation.styleTraits(),
                validation.advancedScript(),
                requestedReplyColor,
                expectedRevision
        )) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(actor, mindId)
            );
        }
        // Notified only after the write succeeded, so every failure path leaves the controller
        // untouched.
        HivemindAIController.onPersonalityRevisionChanged(actor.server, mindId);
        return MindPersonalityMutationResult.ok(buildSnapshot(actor, mindId));
    }

    /**
     * Edit overload that keeps the mind's current reply color by reading it and passing it through
     * unchanged.
     */
    public static MindPersonalityMutationResult mutate(
            ServerPlayer actor,
            UUID mindId,
            MindPersonalityProfile requested,
            java.util.List<MindPersonalityStyleTrait> requestedTraits,
            String requestedAdvancedScript,
            long expectedRevision
    ) {
        // The null guard avoids dereferencing a null actor; the null color then never matters
        // because the full overload answers INVALID_REQUEST.
        HiveConfig.MindReplyColor currentColor = actor == null || mindId == null
                ? null
                : MindPersonalitySavedData.get(actor.serverLevel().getServer().overworld()).replyColor(mindId);
        return mutate(actor, mindId, requested, requestedTraits, requestedAdvancedScript, currentColor, expectedRevision);
    }

    /**
     * Profile-only edit: current style traits and advanced script are read back and resubmitted,
     * so only the profile changes.
     */
    public static MindPersonalityMutationResult mutate(
            ServerPlayer actor,
            UUID mindId,
            MindPersonalityProfile requested,
            long expectedRevision
    ) {
        // With a null actor or mind, an empty list and "" are passed only so the full overload
        // produces its INVALID_REQUEST result.
        if (actor == null || mindId == null) {
            return mutate(actor, mindId, requested, java.util.List.of(), "", expectedRevision);
        }
        MindPersonalitySavedData personalities =
                MindPersonalitySavedData.get(actor.serverLevel().getServer().overworld());
        return mutate(
                actor,
                mindId,
                requested,
                personalities.styleTraits(mindId),
                personalities.advancedScript(mindId),
                expectedRevision
        );
    }

    /**
     * Resets the mind to the canonical default profile with no style traits and an empty advanced
     * script, behind the same gate and revision check as an edit.
     */
    public static MindPersonalityMutationResult reset(
            ServerPlayer actor,
            UUID mindId,
            long expectedRevision
    ) {
        if (actor == null || mindId == null || expectedRevision < 0L) {
            return MindPersonalityMutationResult.of(MindPersonalityMutationResult.Reason.INVALID_REQUEST);
        }
        if (!MindAIProfilePermissionService.canView(actor, mindId)) {
            return MindPersonalityMutationResult.of(MindPersonalityMutationResult.Reason.MIND_NOT_FOUND);
        }
        ServerLevel overworld = actor.serverLevel().getServer().overworld();
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        if (multi.isArchived(mindId)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.ARCHIVED_MIND,
                    buildSnapshot(actor, mindId)
            );
        }
        if (!MindAIProfilePermissionService.canEdit(actor, mindId)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.NO_PERMISSION,
                    buildSnapshot(actor, mindId)
            );
        }
        MindPersonalityProfile canonical = MindPersonalityProfile.canonicalDefault();
        MindPersonalitySavedData personalities = MindPersonalitySavedData.get(overworld);
        long currentRevision = personalities.revision(mindId);
        if (currentRevision != expectedRevision) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(actor, mindId)
            );
        }
        // The trySet overload used here takes no reply color argument.
        if (!personalities.trySet(mindId, canonical, java.util.List.of(), "", expectedRevision)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(actor, mindId)
            );
        }
        HivemindAIController.onPersonalityRevisionChanged(actor.server, mindId);
        return MindPersonalityMutationResult.ok(buildSnapshot(actor, mindId));
    }

    /**
     * One-time import of the configured legacy personality text as the mind's advanced script; it
     * is allowed only while the import state is still NOT_DECIDED.
     */
    public static MindPersonalityMutationResult importLegacy(
            ServerPlayer actor,
            UUID mindId,
            long expectedRevision
    ) {
        if (actor == null || mindId == null || expectedRevision < 0L) {
            return MindPersonalityMutationResult.of(MindPersonalityMutationResult.Reason.INVALID_REQUEST);
        }
        if (!MindAIProfilePermissionService.canView(actor, mindId)) {
            return MindPersonalityMutationResult.of(MindPersonalityMutationResult.Reason.MIND_NOT_FOUND);
        }
        ServerLevel overworld = actor.serverLevel().getServer().overworld();
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        if (multi.isArchived(mindId)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.ARCHIVED_MIND,
                    buildSnapshot(actor, mindId)
            );
        }
        if (!MindAIProfilePermissionService.canEdit(actor, mindId)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.NO_PERMISSION,
                    buildSnapshot(actor, mindId)
            );
        }
        MindPersonalitySavedData personalities = MindPersonalitySavedData.get(overworld);
        // Once an import or dismissal has been recorded, both legacy operations answer
        // LEGACY_ALREADY_DECIDED.
        if (personalities.legacyImportState(mindId) != LegacyPersonalityImportState.NOT_DECIDED) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.LEGACY_ALREADY_DECIDED,
                    buildSnapshot(actor, mindId)
            );
        }
        // The template is read from config at call time, so availability is checked again here
        // instead of trusting the snapshot that offered the import.
        String legacyTemplate = HiveConfig.PERSONALITY.get();
        if (!MindPersonalityCustomizationRules.hasLegacyTemplate(legacyTemplate)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.LEGACY_NOT_AVAILABLE,
                    buildSnapshot(actor, mindId)
            );
        }
        MindPersonalityCustomizationRules.Validation validation =
                MindPersonalityCustomizationRules.validateLegacyTemplate(legacyTemplate);
        // A template that fails validation is reported as LEGACY_TEMPLATE_UNSAFE rather than with
        // the individual validation error.
        if (!validation.valid()) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.LEGACY_TEMPLATE_UNSAFE,
                    buildSnapshot(actor, mindId)
            );
        }
        long currentRevision = personalities.revision(mindId);
        if (currentRevision != expectedRevision) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(actor, mindId)
            );
        }
        // Stores the script as returned by validation, not the raw config text.
        if (!personalities.tryImportLegacy(mindId, validation.advancedScript(), expectedRevision)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(actor, mindId)
            );
        }
        HivemindAIController.onPersonalityRevisionChanged(actor.server, mindId);
        return MindPersonalityMutationResult.ok(buildSnapshot(actor, mindId));
    }

    /**
     * Records the decision to skip the legacy import. Unlike importLegacy it does not require a
     * legacy template in config, so it succeeds even when none is configured.
     */
    public static MindPersonalityMutationResult dismissLegacy(
            ServerPlayer actor,
            UUID mindId,
            long expectedRevision
    ) {
        if (actor == null || mindId == null || expectedRevision < 0L) {
            return MindPersonalityMutationResult.of(MindPersonalityMutationResult.Reason.INVALID_REQUEST);
        }
        if (!MindAIProfilePermissionService.canView(actor, mindId)) {
            return MindPersonalityMutationResult.of(MindPersonalityMutationResult.Reason.MIND_NOT_FOUND);
        }
        ServerLevel overworld = actor.serverLevel().getServer().overworld();
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        if (multi.isArchived(mindId)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.ARCHIVED_MIND,
                    buildSnapshot(actor, mindId)
            );
        }
        if (!MindAIProfilePermissionService.canEdit(actor, mindId)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.NO_PERMISSION,
                    buildSnapshot(actor, mindId)
            );
        }
        MindPersonalitySavedData personalities = MindPersonalitySavedData.get(overworld);
        if (personalities.legacyImportState(mindId) != LegacyPersonalityImportState.NOT_DECIDED) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.LEGACY_ALREADY_DECIDED,
                    buildSnapshot(actor, mindId)
            );
        }
        long currentRevision = personalities.revision(mindId);
        if (currentRevision != expectedRevision) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(actor, mindId)
            );
        }
        if (!personalities.tryDismissLegacy(mindId, expectedRevision)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(actor, mindId)
            );
        }
        // Unlike the other three writers, this path does not call onPersonalityRevisionChanged.
        return MindPersonalityMutationResult.ok(buildSnapshot(actor, mindId));
    }

    /**
     * Maps a validation error to the matching mutation reason. The switch expression has no
     * default, so adding a constant to Error stops compilation until it is mapped here.
     */
    private static MindPersonalityMutationResult.Reason validationReason(
            MindPersonalityCustomizationRules.Error error
    ) {
        return switch (error) {
            case NONE -> MindPersonalityMutationResult.Reason.OK;
            case INVALID_STYLE_TRAIT ->
                    MindPersonalityMutationResult.Reason.INVALID_STYLE_TRAIT;
            case TOO_MANY_STYLE_TRAITS ->
                    MindPersonalityMutationResult.Reason.TOO_MANY_STYLE_TRAITS;
            case DUPLICATE_STYLE_TRAIT ->
                    MindPersonalityMutationResult.Reason.DUPLICATE_STYLE_TRAIT;
            case INVALID_ADVANCED_SCRIPT ->
                    MindPersonalityMutationResult.Reason.INVALID_ADVANCED_SCRIPT;
        };
    }

}
