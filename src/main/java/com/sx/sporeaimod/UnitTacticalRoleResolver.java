/*
 * Resolves a unit's tactical role and converts role overrides between config lines of the form
 * "id=ROLE" and a map. When looking up a role, a configured override wins, then the catalog's
 * built-in role, then STANDARD. Parsing and serializing both keep only deployable spore units and
 * key them by the catalog's canonical id. Serialized lines therefore parse back to the same map.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class UnitTacticalRoleResolver {
    private UnitTacticalRoleResolver() {
    }

    /**
     * Ids that are not spore ids or not deployable get STANDARD even if an override names them.
     * The whole override list is re-parsed on every call.
     */
    public static UnitTacticalRole effectiveRole(String entityId, List<? extends String> configuredOverrides) {
        String normalizedId = normalize(entityId);
        if (normalizedId == null || !SporeUnitCatalog.isDeployableUnit(normalizedId)) {
            return UnitTacticalRole.STANDARD;
        }
        UnitTacticalRole override = configuredOverrides(configuredOverrides).get(normalizedId);
        if (override != null) {
            return override;
        }
        UnitTacticalRole builtIn = SporeUnitCatalog.builtInTacticalRoleFor(normalizedId);
        return builtIn != null ? builtIn : UnitTacticalRole.STANDARD;
    }

    /**
     * Uses a TreeMap, so keys come out sorted. A later line for the same unit replaces an earlier
     * one.
     */
    public static Map<String, UnitTacticalRole> configuredOverrides(List<? extends String> configuredOverrides) {
        TreeMap<String, UnitTacticalRole> parsedOverrides = new TreeMap<>();
        if (configuredOverrides == null) {
            return parsedOverrides;
        }
        for (String rawEntry : configuredOverrides) {
            ParsedOverride parsed = parseEntry(rawEntry);
            if (parsed != null) {
                parsedOverrides.put(parsed.entityId(), parsed.role());
            }
        }
        return parsedOverrides;
    }

    public static List<String> serializeOverrides(Map<String, UnitTacticalRole> overrides) {
        TreeMap<String, UnitTacticalRole> normalized = new TreeMap<>();
        if (overrides != null) {
            // 丢弃未知、不可部署或不完整的条目；规范化后每个单位至多保留一个条目。
            overrides.forEach((entityId, role) -> {
                String id = normalize(entityId);
                if (id != null && role != null && SporeUnitCatalog.isDeployableUnit(id)) {
                    normalized.put(id, role);
                }
            });
        }
        List<String> serialized = new ArrayList<>(normalized.size());
        // Each line is the canonical id, '=' and the enum constant name, sorted by id. This is the
        // form parseEntry accepts.
        normalized.forEach((entityId, role) -> serialized.add(entityId + "=" + role.name()));
        return serialized;
    }

    private static ParsedOverride parseEntry(String rawEntry) {
        if (rawEntry == null) {
            return null;
        }
        int separator = rawEntry.indexOf('=');
        if (separator <= 0 || separator == rawEntry.length() - 1) {
            return null;
        }
        String entityId = normalize(rawEntry.substring(0, separator));
        if (entityId == null || !SporeUnitCatalog.isDeployableUnit(entityId)) {
            return null;
        }
        String rawRole = rawEntry.substring(separator + 1).trim();
        if (rawRole.isEmpty()) {
            return null;
        }
        try {
            // Role names are case-insensitive: "elite" becomes ELITE. An unknown name makes
            // valueOf throw, and the entry is dropped.
            return new ParsedOverride(entityId, UnitTacticalRole.valueOf(rawRole.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Unlike the cost service, there is no character-pattern check. The only rules are the
     * "spore:" prefix and a non-empty rest, so a bare "spore:" gives null.
     */
    private static String normalize(String entityId) {
        if (entityId == null) {
            return null;
        }
        String normalized = entityId.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("spore:") && normalized.length() > "spore:".length()
                ? SporeUnitCatalog.canonicalizeId(normalized)
                : null;
    }

    private record ParsedOverride(String entityId, UnitTacticalRole role) {
    }
}
