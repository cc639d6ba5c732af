/*
 * Maps entity id strings to deployment eligibility, a tactical role, a combat profile and a raid
 * combat class name, all through static lookups with no mutable state. Input ids pass through
 * canonicalizeId, which trims them, lower-cases them and folds alias spellings onto one canonical
 * id. normalize adds a check for the "spore:" prefix and returns null for anything without it. The
 * eligibility and role lookups need a canonical id that is in the deployable set. profile falls
 * back to a general profile for any id without an entry, and the raid class lookup returns an
 * empty string for ids it does not list.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class SporeUnitCatalog {
    /**
     * Shared fallback that profile returns for null ids, unprefixed ids and ids with no entry in
     * PROFILES.
     */
    private static final UnitCombatProfile GENERAL = UnitCombatProfile.general();
    /**
     * Holds canonical ids only, in a fixed order that deployableUnitIds exposes. Alias spellings
     * such as spore:brotkatze are not here because canonicalizeId maps them to spore:brot before
     * any lookup.
     */
    private static final List<String> DEPLOYABLE_UNIT_IDS = List.of(
            "spore:inf_human",
            "spore:inf_villager",
            "spore:inf_pillager",
            "spore:inf_vindicator",
            "spore:inf_evoker",
            "spore:inf_wanderer",
            "spore:inf_drowned",
            "spore:inf_hazmat",
            "spore:inf_player",
            "spore:inf_witch",
            "spore:inf_husk",
            "spore:inf_diseased_villager",
            "spore:scamper",
            "spore:vigil",
            "spore:clicker",
            "spore:spitter",
            "spore:leaper",
            "spore:mound",
            "spore:knight",
            "spore:vanguard",
            "spore:braiomil",
            "spore:braurei",
            "spore:delusioner",
            "spore:bloater",
            "spore:charger",
            "spore:stalker",
            "spore:wendigo",
            "spore:brute",
            "spore:berserker",
            "spore:ogre",
            "spore:inquisitor",
            "spore:hevoker",
            "spore:brot",
            "spore:goliath",
            "spore:hindrac",
            "spore:griefer",
            "spore:busser",
            "spore:thorn",
            "spore:jagd",
            "spore:scavenger",
            "spore:naiad",
            "spore:slasher",
            "spore:volatile",
            "spore:mephitic",
            "spore:gorgon",
            "spore:howler",
            "spore:nuclea",
            "spore:protector",
            "spore:gargoyle",
            "spore:conductor",
            "spore:chemist",
            "spore:inebriater",
            "spore:hollen",
            "spore:grober",
            "spore:hvindicator",
            "spore:plagued",
            "spore:lacerator",
            "spore:biobloob",
            "spore:saugling",
            "spore:bairn",
            "spore:gastgaber",
            "spore:specter",
            "spore:reaper",
            "spore:inf_contruct",
            "spore:howitzer",
            "spore:hindenburg",
            "spore:sieger",
            "spore:gazenbreacher",
            "spore:hohlfresser",
            "spore:kraken",
            "spore:stahl",
            "spore:leviathan",
            "spore:verfall"
    );
    /**
     * Declared after the list because static fields initialize in textual order; placed above it,
     * Set.copyOf would receive a null list. isDeployableUnit and builtInTacticalRoleFor test
     * membership against this set instead of scanning the list.
     */
    private static final Set<String> DEPLOYABLE_UNIT_ID_SET = Set.copyOf(DEPLOYABLE_UNIT_IDS);
    /**
     * Only some deployable ids have an entry, and every other id gets GENERAL from profile.
     * Map.ofEntries rejects duplicate keys, so listing an id twice makes class initialization
     * fail.
     */
    private static final Map<String, UnitCombatProfile> PROFILES = Map.ofEntries(
            entry("spore:scamper", UnitCombatProfile.Role.PURSUER, UnitCombatProfile.Tag.MOBILITY, UnitCombatProfile.Tag.MELEE),
            entry("spore:inf_human", UnitCombatProfile.Role.GENERAL, UnitCombatProfile.Tag.MELEE),
            entry("spore:vigil", UnitCombatProfile.Role.PURSUER, UnitCombatProfile.Tag.MOBILITY, UnitCombatProfile.Tag.MELEE),
            entry("spore:clicker", UnitCombatProfile.Role.SUPPRESSION, UnitCombatProfile.Tag.SUPPRESSION),
            entry("spore:leaper", UnitCombatProfile.Role.PURSUER, UnitCombatProfile.Tag.MOBILITY, UnitCombatProfile.Tag.MELEE),
            entry("spore:spitter", UnitCombatProfile.Role.RANGED, UnitCombatProfile.Tag.RANGED, UnitCombatProfile.Tag.SUPPRESSION),
            entry("spore:mound", UnitCombatProfile.Role.SUPPRESSION, UnitCombatProfile.Tag.SUPPRESSION),
            entry("spore:knight", UnitCombatProfile.Role.HEAVY, UnitCombatProfile.Tag.HEAVY, UnitCombatProfile.Tag.MELEE),
            entry("spore:charger", UnitCombatProfile.Role.PURSUER, UnitCombatProfile.Tag.MOBILITY, UnitCombatProfile.Tag.MELEE),
            entry("spore:vanguard", UnitCombatProfile.Role.HEAVY, UnitCombatProfile.Tag.HEAVY, UnitCombatProfile.Tag.MELEE),
            entry("spore:braiomil", UnitCombatProfile.Role.RANGED, UnitCombatProfile.Tag.RANGED),
            entry("spore:braurei", UnitCombatProfile.Role.SUPPRESSION, UnitCombatProfile.Tag.SUPPRESSION),
            entry("spore:delusioner", UnitCombatProfile.Role.SUPPRESSION, UnitCombatProfile.Tag.SUPPRESSION, UnitCombatProfile.Tag.RANGED),
            entry("spore:bloater", UnitCombatProfile.Role.HEAVY, UnitCombatProfile.Tag.HEAVY, UnitCombatProfile.Tag.SUPPRESSION),
            entry("spore:wendigo", UnitCombatProfile.Role.PURSUER, UnitCombatProfile.Tag.MOBILITY, UnitCombatProfile.Tag.MELEE),
            entry("spore:stalker", UnitCombatProfile.Role.PURSUER, UnitCombatProfile.Tag.MOBILITY, UnitCombatProfile.Tag.MELEE),
            entry("spore:brute", UnitCombatProfile.Role.HEAVY, UnitCombatProfile.Tag.HEAVY, UnitCombatProfile.Tag.MELEE),
            entry("spore:berserker", UnitCombatProfile.Role.PURSUER, UnitCombatProfile.Tag.MOBILITY, UnitCombatProfile.Tag.MELEE),
            entry("spore:ogre", UnitCombatProfile.Role.HEAVY, UnitCombatProfile.Tag.HEAVY, UnitCombatProfile.Tag.MELEE),
            entry("spore:inquisitor", UnitCombatProfile.Role.RANGED, UnitCombatProfile.Tag.RANGED, UnitCombatProfile.Tag.SUPPRESSION)
    );

    /**
     * Blocks instantiation, since every member is static.
     */
    private SporeUnitCatalog() {
    }

    /**
     * Returns the unmodifiable list itself, so callers can read ids but cannot add or remove them.
     */
    public static List<String> deployableUnitIds() {
        return DEPLOYABLE_UNIT_IDS;
    }

    public static boolean isDeployableUnit(String entityId) {
        // Aliases are accepted: " Spore:Jagdhund" becomes "spore:jagd", which is in the set, so
        // the result is true. An id without the prefix normalizes to null and gives false.
        String normalized = normalize(entityId);
        return normalized != null && DEPLOYABLE_UNIT_ID_SET.contains(normalized);
    }

    public static UnitTacticalRole builtInTacticalRoleFor(String entityId) {
        String normalized = normalize(entityId);
        // Unprefixed or non-deployable ids give null rather than a role, so callers must handle
        // null.
        if (normalized == null || !DEPLOYABLE_UNIT_ID_SET.contains(normalized)) {
            return null;
        }
        return switch (normalized) {
            case "spore:inf_human", "spore:inf_villager", "spore:inf_pillager",
                    "spore:inf_vindicator", "spore:inf_evoker", "spore:inf_wanderer",
                    "spore:inf_drowned", "spore:inf_hazmat", "spore:inf_player",
                    "spore:inf_witch", "spore:scamper", "spore:vigil",
                    "spore:clicker" -> UnitTacticalRole.CHEAP_SWARM;

            case "spore:spitter", "spore:leaper", "spore:stalker",
                    "spore:mound" -> UnitTacticalRole.STANDARD;

            case "spore:knight", "spore:vanguard", "spore:braiomil",
                    "spore:braurei", "spore:delusioner", "spore:bloater",
                    "spore:charger" -> UnitTacticalRole.ELITE;

            case "spore:wendigo", "spore:brute", "spore:berserker",
                    "spore:ogre", "spore:inquisitor", "spore:hevoker",
                    "spore:brot", "spore:goliath", "spore:hindrac" -> UnitTacticalRole.PRIORITY;

            case "spore:howitzer", "spore:hindenburg", "spore:sieger",
                    "spore:gazenbreacher", "spore:hohlfresser", "spore:kraken",
                    "spore:stahl", "spore:leviathan", "spore:verfall" -> UnitTacticalRole.ARTILLERY;

            // Reached by deployable ids not named in any case above, such as spore:inf_husk or
            // spore:naiad.
            default -> UnitTacticalRole.STANDARD;
        };
    }

    public static String raidCombatClass(String entityId) {
        // Uses canonicalizeId without the prefix check, so a null id becomes "" and falls to the
        // default. For example, spore:axtwerfer canonicalizes to spore:hvindicator and gets the
        // Hyper.Hvindicator suffix.
        String suffix = switch (canonicalizeId(entityId)) {
            case "spore:knight" -> "EvolvedInfected.Knight";
            case "spore:stalker" -> "EvolvedInfected.Stalker";
            case "spore:brute" -> "EvolvedInfected.Brute";
            case "spore:wendigo" -> "Hyper.Wendigo";
            case "spore:ogre" -> "Hyper.Ogre";
            case "spore:inquisitor" -> "Hyper.Inquisitor";
            case "spore:hvindicator" -> "Hyper.Hvindicator";
            case "spore:naiad" -> "EvolvedInfected.Naiad";
            default -> "";
        };
        // An empty suffix means no class is known, so the method returns the empty string rather
        // than the bare package prefix.
        return suffix.isEmpty() ? "" : "com.Harbinger.Spore.Sentities." + suffix;
    }

    public static UnitCombatProfile profile(String entityId) {
        String normalized = normalize(entityId);
        if (normalized == null) {
            return GENERAL;
        }
        // The lookup uses the canonical id, so an alias spelling gets the same profile as the id
        // it maps to.
        return PROFILES.getOrDefault(normalized, GENERAL);
    }

    private static Map.Entry<String, UnitCombatProfile> entry(String entityId,
                                                              UnitCombatProfile.Role role,
                                                              UnitCombatProfile.Tag... tags) {
        // Set.of throws on a repeated tag, so each entry must list distinct tags.
        return Map.entry(entityId, new UnitCombatProfile(role, Set.of(tags)));
    }

    private static String normalize(String entityId) {
        if (entityId == null) {
            return null;
        }
        // Example: " SPORE:Brotkatze " trims and lower-cases to "spore:brotkatze", passes the
        // prefix check and canonicalizes to "spore:brot". A bare "spore:" fails the length test
        // and returns null.
        String normalized = entityId.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("spore:") && normalized.length() > "spore:".length()
                ? canonicalizeId(normalized) : null;
    }

    public static String canonicalizeId(String entityId) {
        // Null maps to the empty string rather than null, which the switch in raidCombatClass
        // relies on, since a switch on a null String throws NullPointerException.
        if (entityId == null) {
            return "";
        }
        return switch (entityId.trim().toLowerCase(Locale.ROOT)) {
            case "spore:inf_wandering_trader" -> "spore:inf_wanderer";
            case "spore:inf_adventurer" -> "spore:inf_player";
            case "spore:inf_scientist" -> "spore:inf_hazmat";
            case "spore:brotkatze" -> "spore:brot";
            case "spore:hexenmeister" -> "spore:hevoker";
            case "spore:phayres" -> "spore:busser";
            case "spore:verdathorn" -> "spore:thorn";
            case "spore:jagdhund" -> "spore:jagd";
            case "spore:nuckelavee" -> "spore:nuclea";
            case "spore:hollenhund" -> "spore:hollen";
            case "spore:groberfub" -> "spore:grober";
            case "spore:axtwerfer" -> "spore:hvindicator";
            case "spore:bioblob" -> "spore:biobloob";
            case "spore:gastgeber" -> "spore:gastgaber";
            // Both alias spellings fold onto the id exactly as it is spelled in the deployable
            // list.
            case "spore:infested_construct", "spore:inf_construct" -> "spore:inf_contruct";
            case "spore:grakensenker" -> "spore:kraken";
            case "spore:stahlmorder" -> "spore:stahl";
            case "spore:verfalldrache" -> "spore:verfall";
            // Unlisted ids, including ones without the spore: prefix, come back trimmed and
            // lower-cased but otherwise unchanged.
            default -> entityId.trim().toLowerCase(Locale.ROOT);
        };
    }
}
