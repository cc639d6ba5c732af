/*
 * Assigns each unit id a military tier and decides whether a unit may be fielded under a given
 * tier ceiling. Ids are trimmed, lower-cased and canonicalised before any lookup, and configured
 * ids go through the same step, so both sides are compared in one form. tierFor consults the
 * tuning's custom tier lists first and falls back to the built-in table only when no custom list
 * names the unit. isEligible builds on tierFor and compares tier levels against the ceiling.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stateless utility holder; the private constructor blocks instances.
 */
public final class WarUnitTierCatalog {
    /**
     * Fixed id-to-tier table. Map.ofEntries throws at class initialisation if a key repeats.
     * Lookups use the normalised id, so keys must already be lower-case, namespaced and canonical
     * or they can never match.
     */
    private static final Map<String, WarMilitaryTier> BUILT_IN = Map.ofEntries(
            Map.entry("spore:inf_human", WarMilitaryTier.TIER_1),
            Map.entry("spore:inf_villager", WarMilitaryTier.TIER_1), Map.entry("spore:inf_pillager", WarMilitaryTier.TIER_1),
            Map.entry("spore:inf_vindicator", WarMilitaryTier.TIER_1), Map.entry("spore:inf_evoker", WarMilitaryTier.TIER_1),
            Map.entry("spore:inf_wanderer", WarMilitaryTier.TIER_1), Map.entry("spore:inf_drowned", WarMilitaryTier.TIER_1),
            Map.entry("spore:inf_hazmat", WarMilitaryTier.TIER_1), Map.entry("spore:inf_player", WarMilitaryTier.TIER_1),
            Map.entry("spore:inf_witch", WarMilitaryTier.TIER_1), Map.entry("spore:scamper", WarMilitaryTier.TIER_1),
            Map.entry("spore:vigil", WarMilitaryTier.TIER_1), Map.entry("spore:clicker", WarMilitaryTier.TIER_1),
            Map.entry("spore:spitter", WarMilitaryTier.TIER_2), Map.entry("spore:leaper", WarMilitaryTier.TIER_2),
            Map.entry("spore:stalker", WarMilitaryTier.TIER_2), Map.entry("spore:mound", WarMilitaryTier.TIER_2),
            Map.entry("spore:knight", WarMilitaryTier.TIER_3), Map.entry("spore:vanguard", WarMilitaryTier.TIER_3),
            Map.entry("spore:braiomil", WarMilitaryTier.TIER_3), Map.entry("spore:braurei", WarMilitaryTier.TIER_3),
            Map.entry("spore:delusioner", WarMilitaryTier.TIER_3), Map.entry("spore:bloater", WarMilitaryTier.TIER_3),
            Map.entry("spore:charger", WarMilitaryTier.TIER_3), Map.entry("spore:naiad", WarMilitaryTier.TIER_3),
            Map.entry("spore:wendigo", WarMilitaryTier.TIER_4), Map.entry("spore:brute", WarMilitaryTier.TIER_4),
            Map.entry("spore:berserker", WarMilitaryTier.TIER_4), Map.entry("spore:ogre", WarMilitaryTier.TIER_4),
            Map.entry("spore:inquisitor", WarMilitaryTier.TIER_4), Map.entry("spore:hevoker", WarMilitaryTier.TIER_4),
            Map.entry("spore:brot", WarMilitaryTier.TIER_4), Map.entry("spore:goliath", WarMilitaryTier.TIER_4),
            Map.entry("spore:hindrac", WarMilitaryTier.TIER_4), Map.entry("spore:hvindicator", WarMilitaryTier.TIER_4),
            Map.entry("spore:howitzer", WarMilitaryTier.TIER_5), Map.entry("spore:hindenburg", WarMilitaryTier.TIER_5),
            Map.entry("spore:sieger", WarMilitaryTier.TIER_5), Map.entry("spore:gazenbreacher", WarMilitaryTier.TIER_5),
            Map.entry("spore:hohlfresser", WarMilitaryTier.TIER_5), Map.entry("spore:kraken", WarMilitaryTier.TIER_5),
            Map.entry("spore:stahl", WarMilitaryTier.TIER_5), Map.entry("spore:leviathan", WarMilitaryTier.TIER_5),
            Map.entry("spore:verfall", WarMilitaryTier.TIER_5), Map.entry("spore:umagi", WarMilitaryTier.TIER_5),
            Map.entry("spore:illager_sieger", WarMilitaryTier.TIER_5), Map.entry("spore:grakensenker", WarMilitaryTier.TIER_5),
            Map.entry("spore:stahlmorder", WarMilitaryTier.TIER_5), Map.entry("spore:verfalldrache", WarMilitaryTier.TIER_5));

    private WarUnitTierCatalog() {}

    /**
     * A null or blank id normalises to the empty string and yields NONE at once. A custom tier
     * wins only when it is not NONE, so an id absent from every custom list keeps its built-in
     * tier. For example, "spore:knight" with custom tiers disabled resolves to TIER_3 from the
     * table, and an unknown id resolves to NONE.
     */
    public static WarMilitaryTier tierFor(String unitId, WarTuning tuning) {
        String normalized = normalize(unitId);
        if (normalized.isEmpty()) return WarMilitaryTier.NONE;
        WarMilitaryTier custom = customTier(normalized, tuning);
        if (custom != WarMilitaryTier.NONE) return custom;
        return BUILT_IN.getOrDefault(normalized, WarMilitaryTier.NONE);
    }

    /**
     * A null ceiling counts as NONE. Units without any tier are never eligible, whatever the
     * ceiling. Otherwise the unit's tier level must not exceed the ceiling's level: "spore:knight"
     * (TIER_3) passes under a TIER_3 ceiling and fails under any ceiling whose level is below
     * TIER_3's.
     */
    public static boolean isEligible(String unitId, WarMilitaryTier effectiveTier, WarTuning tuning) {
        WarMilitaryTier unitTier = tierFor(unitId, tuning);
        WarMilitaryTier ceiling = effectiveTier == null ? WarMilitaryTier.NONE : effectiveTier;
        return unitTier != WarMilitaryTier.NONE && unitTier.level() <= ceiling.level();
    }

    /**
     * Returns NONE when tuning is null or the advanced custom tiers switch is off. The two arrays
     * are index-aligned: list index i maps to values[i].
     */
    private static WarMilitaryTier customTier(String normalizedUnitId, WarTuning tuning) {
        if (tuning == null || !tuning.advancedCustomUnitTiersEnabled()) return WarMilitaryTier.NONE;
        List<List<String>> tiers = List.of(tuning.customTier1Units(), tuning.customTier2Units(), tuning.customTier3Units(),
                tuning.customTier4Units(), tuning.customTier5Units());
        WarMilitaryTier[] values = {WarMilitaryTier.TIER_1, WarMilitaryTier.TIER_2, WarMilitaryTier.TIER_3,
                WarMilitaryTier.TIER_4, WarMilitaryTier.TIER_5};
        // Scans from tier 5 down to tier 1 and returns on the first match, so an id listed under
        // both tier 2 and tier 4 resolves to TIER_4. Null lists are skipped, and each configured
        // entry is normalised before comparison.
        for (int index = tiers.size() - 1; index >= 0; index--) {
            List<String> configured = tiers.get(index);
            if (configured == null) continue;
            for (String candidate : configured) if (normalizedUnitId.equals(normalize(candidate))) return values[index];
        }
        return WarMilitaryTier.NONE;
    }

    /**
     * Null becomes the empty string, which callers treat as "no unit". The trim and ROOT-locale
     * lower-casing happen before canonicalisation, so " Spore:Knight " and "spore:knight" reach
     * the same key.
     */
    private static String normalize(String unitId) {
        if (unitId == null) return "";
        return SporeUnitCatalog.canonicalizeId(unitId.trim().toLowerCase(Locale.ROOT));
    }
}
