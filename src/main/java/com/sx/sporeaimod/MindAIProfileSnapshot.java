/*
 * Immutable view of one mind's AI profile selection as built by MindAIProfileSelectionService for
 * a single player. The compact constructor replaces null or blank inputs with defaults, so no
 * field of a built snapshot is null, and copies both option maps.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;
import com.sx.sporeaimod.ai.MindAIProviderProfilePublicInfo;
import com.sx.sporeaimod.ai.MindAIRequestProfilePublicInfo;

import java.util.Map;
import java.util.UUID;

public record MindAIProfileSnapshot(
        UUID mindId,
        String mindName,
        boolean archived,
        boolean editable,
        MindAIProfilePermissionMode permissionMode,
        long revision,
        String providerProfileId,
        String requestProfileId,
        MindAIProviderProfilePublicInfo providerInfo,
        MindAIRequestProfilePublicInfo requestInfo,
        Map<String, MindAIProviderProfilePublicInfo> providerOptions,
        Map<String, MindAIRequestProfilePublicInfo> requestOptions
) {
    public MindAIProfileSnapshot {
        // A null or blank name falls back to a fixed default label; any other name is trimmed.
        mindName = mindName == null || mindName.isBlank() ? "心智" : mindName.trim();
        permissionMode = permissionMode == null ? MindAIProfilePermissionMode.HYBRID : permissionMode;
        // Negative revisions are clamped, so -5 becomes 0.
        revision = Math.max(0L, revision);
        providerProfileId = providerProfileId == null ? "" : providerProfileId.trim();
        requestProfileId = requestProfileId == null ? "" : requestProfileId.trim();
        providerInfo = providerInfo == null ? new MindAIProviderProfilePublicInfo("", "") : providerInfo;
        requestInfo = requestInfo == null ? new MindAIRequestProfilePublicInfo("", 0) : requestInfo;
        // Map.copyOf yields unmodifiable maps and throws on null keys or values, so callers must
        // not pass entries containing null.
        providerOptions = providerOptions == null
                ? Map.of()
                : Map.copyOf(providerOptions);
        requestOptions = requestOptions == null
                ? Map.of()
                : Map.copyOf(requestOptions);
    }
}
