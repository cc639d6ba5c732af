/*
 * Holds four id-keyed lookup tables for AI routing: provider targets, request profiles, and the
 * display-facing info for each. Every map is copied at construction with trimmed keys, empty keys
 * and null values removed, and wrapped read-only, so a catalog's contents are fixed once built.
 * Lookups trim the requested id the same way. The public-info getters fall back to placeholder
 * info derived from the matching provider or request profile when no explicit entry exists.
 */
package com.sx.sporeaimod.ai;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MindAIRoutingProfileCatalog {
    /**
     * Shared instance returned by empty() and by of() whenever all four maps are null or empty.
     */
    private static final MindAIRoutingProfileCatalog EMPTY =
            new MindAIRoutingProfileCatalog(Map.of(), Map.of(), Map.of(), Map.of());

    private final Map<String, AIProviderTarget> providerProfiles;
    private final Map<String, MindAIRequestProfile> requestProfiles;
    private final Map<String, MindAIProviderProfilePublicInfo> providerPublicInfos;
    private final Map<String, MindAIRequestProfilePublicInfo> requestPublicInfos;

    private MindAIRoutingProfileCatalog(
            Map<String, AIProviderTarget> providerProfiles,
            Map<String, MindAIRequestProfile> requestProfiles,
            Map<String, MindAIProviderProfilePublicInfo> providerPublicInfos,
            Map<String, MindAIRequestProfilePublicInfo> requestPublicInfos
    ) {
        this.providerProfiles = immutableNormalized(providerProfiles);
        this.requestProfiles = immutableNormalized(requestProfiles);
        this.providerPublicInfos = immutableNormalized(providerPublicInfos);
        this.requestPublicInfos = immutableNormalized(requestPublicInfos);
    }

    public static MindAIRoutingProfileCatalog empty() {
        return EMPTY;
    }

    public static MindAIRoutingProfileCatalog of(
            Map<String, AIProviderTarget> providerProfiles,
            Map<String, MindAIRequestProfile> requestProfiles
    ) {
        return of(providerProfiles, requestProfiles, Map.of(), Map.of());
    }

    public static MindAIRoutingProfileCatalog of(
            Map<String, AIProviderTarget> providerProfiles,
            Map<String, MindAIRequestProfile> requestProfiles,
            Map<String, MindAIProviderProfilePublicInfo> providerPublicInfos,
            Map<String, MindAIRequestProfilePublicInfo> requestPublicInfos
    ) {
        // Null and empty inputs are treated alike; one non-empty map is enough to build a new
        // catalog.
        if ((providerProfiles == null || providerProfiles.isEmpty())
                && (requestProfiles == null || requestProfiles.isEmpty())
                && (providerPublicInfos == null || providerPublicInfos.isEmpty())
                && (requestPublicInfos == null || requestPublicInfos.isEmpty())) {
            return EMPTY;
        }
        return new MindAIRoutingProfileCatalog(providerProfiles, requestProfiles, providerPublicInfos, requestPublicInfos);
    }

    /**
     * A null or blank id normalizes to an empty string, which is never kept as a key, so the
     * lookup returns null.
     */
    public AIProviderTarget providerProfile(String profileId) {
        return providerProfiles.get(normalizeId(profileId));
    }

    public MindAIRequestProfile requestProfile(String profileId) {
        return requestProfiles.get(normalizeId(profileId));
    }

    public MindAIProviderProfilePublicInfo providerPublicInfo(String profileId) {
        String id = normalizeId(profileId);
        MindAIProviderProfilePublicInfo info = providerPublicInfos.get(id);
        if (info != null) {
            return info;
        }
        // With no explicit info, a known provider id still yields info with empty display fields,
        // while an unknown id yields null, so callers can tell the two apart.
        return providerProfiles.containsKey(id) ? new MindAIProviderProfilePublicInfo("", "") : null;
    }

    public MindAIRequestProfilePublicInfo requestPublicInfo(String profileId) {
        String id = normalizeId(profileId);
        MindAIRequestProfilePublicInfo info = requestPublicInfos.get(id);
        if (info != null) {
            return info;
        }
        MindAIRequestProfile profile = requestProfiles.get(id);
        // The fallback keeps the profile's output cap: a request profile with cap 512 and no info
        // entry gives an empty display name and cap 512.
        return profile == null ? null : new MindAIRequestProfilePublicInfo("", profile.maxOutputTokensCap());
    }

    public Map<String, AIProviderTarget> providerProfiles() {
        return providerProfiles;
    }

    public Map<String, MindAIRequestProfile> requestProfiles() {
        return requestProfiles;
    }

    public Map<String, MindAIProviderProfilePublicInfo> providerPublicInfos() {
        return providerPublicInfos;
    }

    public Map<String, MindAIRequestProfilePublicInfo> requestPublicInfos() {
        return requestPublicInfos;
    }

    /**
     * Keys are trimmed, so " fast " and "fast" collapse to one entry and the one iterated later
     * wins; LinkedHashMap keeps the source iteration order for the exposed maps.
     */
    private static <T> Map<String, T> immutableNormalized(Map<String, T> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        Map<String, T> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, T> entry : source.entrySet()) {
            String id = normalizeId(entry.getKey());
            if (!id.isEmpty() && entry.getValue() != null) {
                normalized.put(id, entry.getValue());
            }
        }
        return Collections.unmodifiableMap(normalized);
    }

    private static String normalizeId(String value) {
        return value == null ? "" : value.trim();
    }
}
