/*
 * Reads and changes which provider profile and request profile a mind uses for AI routing, on the
 * server side. Both snapshot and mutateSelection finish in buildSnapshot, which reads the stored
 * selection, revision and name from HiveWorldData, the archive flag from MultiMindWorldData and
 * profile details from the current routing catalog. mutateSelection checks, in order, the request
 * shape, view access, archive state, edit access, id syntax, catalog presence, provider
 * completeness and finally the revision. Most outcomes carry a fresh snapshot so the caller can
 * redraw the current state. The expected revision acts as an optimistic lock on each write.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIIndependentProviderRules;
import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;
import com.sx.sporeaimod.ai.MindAIProviderProfilePublicInfo;
import com.sx.sporeaimod.ai.MindAIRequestProfilePublicInfo;
import com.sx.sporeaimod.ai.MindAIRoutingProfileCatalog;
import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class MindAIProfileSelectionService {
    /**
     * Allowed ids are 1 to 64 letters, digits, dots, underscores or hyphens; the empty id is
     * handled apart from this pattern and means no selection.
     */
    private static final Pattern PROFILE_ID = Pattern.compile("[A-Za-z0-9._-]{1,64}");

    private MindAIProfileSelectionService() {
    }

    /**
     * Null becomes the empty id and surrounding whitespace is dropped, so " a.b " and "a.b" name
     * the same profile.
     */
    public static String normalizeProfileId(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Null is rejected, but an empty or all-blank string passes because it clears that half of the
     * selection; otherwise the trimmed value must match PROFILE_ID, so a 65-character id or "a b"
     * fails.
     */
    public static boolean isValidProfileId(String value) {
        if (value == null) {
            return false;
        }
        String normalized = normalizeProfileId(value);
        return normalized.isEmpty() || PROFILE_ID.matcher(normalized).matches();
    }

    /**
     * Returns null when the viewer may not view the mind, so callers must handle null rather than
     * expect an empty snapshot.
     */
    public static MindAIProfileSnapshot snapshot(ServerPlayer viewer, UUID mindId) {
        if (!MindAIProfilePermissionService.canView(viewer, mindId)) {
            return null;
        }
        return buildSnapshot(viewer, mindId);
    }

    public static MindAIProfileMutationResult mutateSelection(
            ServerPlayer actor,
            UUID mindId,
            String providerProfileId,
            String requestProfileId,
            long expectedRevision
    ) {
        // Rejected before any world data is read, so this result carries no snapshot.
        if (actor == null || mindId == null || expectedRevision < 0) {
            return MindAIProfileMutationResult.of(MindAIProfileMutationResult.Reason.INVALID_REQUEST);
        }
        // A mind the actor cannot view gets the same reason as a missing one, with no snapshot
        // attached.
        if (!MindAIProfilePermissionService.canView(actor, mindId)) {
            return MindAIProfileMutationResult.of(MindAIProfileMutationResult.Reason.MIND_NOT_FOUND);
        }

        ServerLevel overworld = actor.serverLevel().getServer().overworld();
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        // Archive state is checked before edit permission, so even a player with edit rights gets
        // ARCHIVED_MIND here.
        if (multi.isArchived(mindId)) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.ARCHIVED_MIND,
                    buildSnapshot(actor, mindId)
            );
        }
        if (!MindAIProfilePermissionService.canEdit(actor, mindId)) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.NO_PERMISSION,
                    buildSnapshot(actor, mindId)
            );
        }

        String providerId = normalizeProfileId(providerProfileId);
        String requestId = normalizeProfileId(requestProfileId);
        // Validity is checked on the raw arguments, so a null argument fails here even though it
        // would normalize to the empty id used below.
        if (!isValidProfileId(providerProfileId) || !isValidProfileId(requestProfileId)) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.INVALID_REQUEST,
                    buildSnapshot(actor, mindId)
            );
        }

        MindAIRoutingProfileCatalog catalog = MindAIRoutingProfileConfig.get();
        // Empty ids skip the lookup because they clear that part of the selection; a non-empty id
        // must exist in the catalog as it is loaded now.
        if ((!providerId.isEmpty() && catalog.providerProfile(providerId) == null)
                || (!requestId.isEmpty() && catalog.requestProfile(requestId) == null)) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.PROFILE_NOT_FOUND,
                    buildSnapshot(actor, mindId)
            );
        }
        // A provider profile that exists but is not complete under MindAIIndependentProviderRules
        // is also reported as PROFILE_NOT_FOUND, which matches its absence from the options built
        // by safeProviderOptions.
        if (!providerId.isEmpty() && !MindAIIndependentProviderRules.isComplete(catalog.providerProfile(providerId))) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.PROFILE_NOT_FOUND,
                    buildSnapshot(actor, mindId)
            );
        }

        HiveWorldData hive = HiveWorldData.get(overworld);
        long currentRevision = hive.getMindAIRoutingRevision(mindId);
        // A client holding revision 3 after another edit moved it to 4 gets STALE_REVISION
        // together with a snapshot showing revision 4, so it can retry from there.
        if (currentRevision != expectedRevision) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(actor, mindId)
            );
        }
        MindAIRoutingSelection selection = new MindAIRoutingSelection(providerId, requestId);
        // The write is given the expected revision too, and a false result is reported as
        // STALE_REVISION just like the check above.
        if (!hive.trySetMindAIRoutingSelection(mindId, selection, expectedRevision)) {
            return new MindAIProfileMutationResult(
                    MindAIProfileMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(actor, mindId)
            );
        }
        // The snapshot is rebuilt after the write, so it carries the revision and selection as now
        // stored.
        return MindAIProfileMutationResult.ok(buildSnapshot(actor, mindId));
    }

    /**
     * Performs no view check of its own; both callers run canView first.
     */
    private static MindAIProfileSnapshot buildSnapshot(ServerPlayer viewer, UUID mindId) {
        ServerLevel overworld = viewer.serverLevel().getServer().overworld();
        HiveWorldData hive = HiveWorldData.get(overworld);
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        MindAIRoutingProfileCatalog catalog = MindAIRoutingProfileConfig.get();
        boolean archived = multi.isArchived(mindId);
        // Archived minds are never editable, whatever rights the viewer has.
        boolean editable = !archived && MindAIProfilePermissionService.canEdit(viewer, mindId);
        MindAIRoutingSelection selection = hive.getMindAIRoutingSelection(mindId);
        String providerId = selection == null ? "" : normalizeProfileId(selection.providerProfileId());
        String requestId = selection == null ? "" : normalizeProfileId(selection.requestProfileId());
        // A stored id that fails the syntax check is shown as no selection instead of being looked
        // up in the catalog.
        if (!isValidProfileId(providerId)) {
            providerId = "";
        }
        if (!isValidProfileId(requestId)) {
            requestId = "";
        }

        // Empty ids get blank info objects; a non-empty id missing from the catalog also falls
        // back to blank info through safeProviderInfo.
        MindAIProviderProfilePublicInfo providerInfo = providerId.isEmpty()
                ? new MindAIProviderProfilePublicInfo("", "")
                : safeProviderInfo(catalog, providerId);
        MindAIRequestProfilePublicInfo requestInfo = requestId.isEmpty()
                ? new MindAIRequestProfilePublicInfo("", 0)
                : safeRequestInfo(catalog, requestId);

        // Option lists are only filled for viewers who can edit; everyone else gets empty maps.
        Map<String, MindAIProviderProfilePublicInfo> providerOptions = editable
                ? safeProviderOptions(catalog)
                : Map.of();
        Map<String, MindAIRequestProfilePublicInfo> requestOptions = editable
                ? safeRequestOptions(catalog)
                : Map.of();
        // Falls back to HYBRID when the config value holder itself is null.
        MindAIProfilePermissionMode permissionMode = MultiMindConfig.AI_PROFILE_PERMISSION_MODE == null
                ? MindAIProfilePermissionMode.HYBRID
                : MultiMindConfig.AI_PROFILE_PERMISSION_MODE.get();

        // For non-editors the selected ids are blanked, while providerInfo and requestInfo still
        // describe the current selection.
        return new MindAIProfileSnapshot(
                mindId,
                hive.getMindName(mindId),
                archived,
                editable,
                permissionMode,
                hive.getMindAIRoutingRevision(mindId),
                editable ? providerId : "",
                editable ? requestId : "",
                providerInfo,
                requestInfo,
                providerOptions,
                requestOptions
        );
    }

    private static MindAIProviderProfilePublicInfo safeProviderInfo(MindAIRoutingProfileCatalog catalog, String profileId) {
        MindAIProviderProfilePublicInfo info = catalog.providerPublicInfo(profileId);
        return info == null ? new MindAIProviderProfilePublicInfo("", "") : info;
    }

    private static MindAIRequestProfilePublicInfo safeRequestInfo(MindAIRoutingProfileCatalog catalog, String profileId) {
        MindAIRequestProfilePublicInfo info = catalog.requestPublicInfo(profileId);
        return info == null ? new MindAIRequestProfilePublicInfo("", 0) : info;
    }

    /**
     * Only complete provider profiles are offered, by the same rule mutateSelection enforces.
     * Map.copyOf returns an unmodifiable map and does not keep the LinkedHashMap iteration order.
     */
    private static Map<String, MindAIProviderProfilePublicInfo> safeProviderOptions(MindAIRoutingProfileCatalog catalog) {
        Map<String, MindAIProviderProfilePublicInfo> result = new LinkedHashMap<>();
        for (String profileId : catalog.providerProfiles().keySet()) {
            if (!MindAIIndependentProviderRules.isComplete(catalog.providerProfile(profileId))) {
                continue;
            }
            result.put(profileId, safeProviderInfo(catalog, profileId));
        }
        return Map.copyOf(result);
    }

    /**
     * Every request profile is offered; unlike providers, no completeness filter applies.
     */
    private static Map<String, MindAIRequestProfilePublicInfo> safeRequestOptions(MindAIRoutingProfileCatalog catalog) {
        Map<String, MindAIRequestProfilePublicInfo> result = new LinkedHashMap<>();
        for (String profileId : catalog.requestProfiles().keySet()) {
            result.put(profileId, safeRequestInfo(catalog, profileId));
        }
        return Map.copyOf(result);
    }
}
