/*
 * Decides whether a unit may be deployed for war and returns a Decision holding the first failing
 * Reason plus the unit, phase and nutrient tiers computed up to that point. evaluate tests its
 * conditions in a fixed order and stops at the first one that fails, so a caller sees a single
 * reason even when several apply. The order is purpose, allow-list membership, unit tier
 * assignment, campaign presence, phase tier, nutrient tier, calamity toggle, then environment.
 * filterCandidates runs evaluate over a list and keeps only the allowed candidates. Unit ids and
 * allow-list entries are both trimmed and lower-cased before they are compared, so matching
 * ignores case and surrounding whitespace.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Pure war deployment legality decisions over already authoritative allow-list facts. */
public final class WarDeploymentPolicy {
    private WarDeploymentPolicy() {
    }

    /**
     * Apart from ALLOWED, the values follow the order in which evaluate tests them, and ALLOWED is
     * the only value for which Decision.allowed() is true.
     */
    public enum Reason {
        ALLOWED,
        NOT_APPLICABLE_TO_WAR_POLICY,
        NOT_ON_AUTHORITATIVE_ALLOW_LIST,
        UNIT_NOT_WAR_ASSIGNED,
        NO_CAMPAIGN,
        PHASE_TOO_LOW,
        NUTRIENT_TIER_TOO_LOW,
        WAR_CALAMITY_DISABLED,
        ENVIRONMENT_UNSUPPORTED
    }

    /**
     * An id that is not a known calamity always passes. A known calamity id passes only when the
     * accepted strategy is COMMIT_CALAMITY, so a null strategy blocks calamities but not ordinary
     * units.
     */
    public static boolean allowsCalamityForStrategy(String unitId,
                                                    WarStrategyAction acceptedStrategy) {
        return !CalamityDeploymentService.isKnownCalamityId(unitId)
                || acceptedStrategy == WarStrategyAction.COMMIT_CALAMITY;
    }

    /**
     * A null id becomes empty and other ids are trimmed but keep their case; evaluate lower-cases
     * them on its own.
     */
    public record Candidate(String unitId, boolean environmentCompatible) {
        public Candidate {
            unitId = unitId == null ? "" : unitId.trim();
        }
    }

    /**
     * Any tier that evaluate had not reached when it stopped is reported as NONE.
     */
    public record Decision(Reason reason, Candidate candidate, WarMilitaryTier unitTier,
                           WarMilitaryTier phaseTier, WarMilitaryTier nutrientTier) {
        public boolean allowed() {
            return reason == Reason.ALLOWED;
        }
    }

    public static Decision evaluate(DeploymentPurpose purpose,
                                    WarCampaignRecord campaign,
                                    int nutrientPoints,
                                    Candidate candidate,
                                    Set<String> authoritativeAllowList,
                                    WarTuning tuning) {
        // Non-war purposes skip every war check and report all three tiers as NONE.
        if (purpose != DeploymentPurpose.WAR) {
            return decision(Reason.NOT_APPLICABLE_TO_WAR_POLICY, candidate,
                    WarMilitaryTier.NONE, WarMilitaryTier.NONE, WarMilitaryTier.NONE);
        }

        // A null tuning falls back to the defaults, so the tier lookups below never receive null.
        WarTuning safeTuning = tuning == null ? WarTuning.defaults() : tuning;
        String unitId = candidate == null ? "" : normalize(candidate.unitId());
        Set<String> allowed = normalizeAllowList(authoritativeAllowList);
        // An empty id never matches, because normalizeAllowList drops empty entries. The phase and
        // nutrient tiers are still computed so the rejection can report them.
        if (unitId.isEmpty() || !allowed.contains(unitId)) {
            return decision(Reason.NOT_ON_AUTHORITATIVE_ALLOW_LIST, candidate,
                    WarMilitaryTier.NONE,
                    campaign == null ? WarMilitaryTier.NONE : WarMilitaryTierRules.phaseTier(campaign.phase()),
                    WarMilitaryTierRules.nutrientTier(nutrientPoints, safeTuning));
        }

        WarMilitaryTier unitTier = WarUnitTierCatalog.tierFor(unitId, safeTuning);
        if (unitTier == WarMilitaryTier.NONE) {
            return decision(Reason.UNIT_NOT_WAR_ASSIGNED, candidate, unitTier,
                    campaign == null ? WarMilitaryTier.NONE : WarMilitaryTierRules.phaseTier(campaign.phase()),
                    WarMilitaryTierRules.nutrientTier(nutrientPoints, safeTuning));
        }
        // The campaign is checked after the unit tier, so an unassigned unit with no campaign
        // reports UNIT_NOT_WAR_ASSIGNED.
        if (campaign == null) {
            return decision(Reason.NO_CAMPAIGN, candidate, unitTier, WarMilitaryTier.NONE,
                    WarMilitaryTierRules.nutrientTier(nutrientPoints, safeTuning));
        }

        WarMilitaryTier phaseTier = WarMilitaryTierRules.phaseTier(campaign.phase());
        WarMilitaryTier nutrientTier = WarMilitaryTierRules.nutrientTier(nutrientPoints, safeTuning);
        // The unit tier must fit under both caps, with phase checked first. For example, a unit at
        // level 2 under a phase tier at level 1 fails PHASE_TOO_LOW before nutrients are compared.
        if (unitTier.level() > phaseTier.level()) {
            return decision(Reason.PHASE_TOO_LOW, candidate, unitTier, phaseTier, nutrientTier);
        }
        if (unitTier.level() > nutrientTier.level()) {
            return decision(Reason.NUTRIENT_TIER_TOO_LOW, candidate, unitTier, phaseTier, nutrientTier);
        }
        // The calamity toggle applies only after the tier checks pass, so a calamity that is both
        // too high and disabled reports the tier reason.
        if (CalamityDeploymentService.isKnownCalamityId(unitId)
                && !safeTuning.warCalamitiesEnabled()) {
            return decision(Reason.WAR_CALAMITY_DISABLED, candidate, unitTier,
                    phaseTier, nutrientTier);
        }
        // Environment compatibility is the last gate, so it is reported only when every other rule
        // passes.
        if (candidate == null || !candidate.environmentCompatible()) {
            return decision(Reason.ENVIRONMENT_UNSUPPORTED, candidate, unitTier,
                    phaseTier, nutrientTier);
        }
        return decision(Reason.ALLOWED, candidate, unitTier, phaseTier, nutrientTier);
    }

    public static List<Candidate> filterCandidates(DeploymentPurpose purpose,
                                                   WarCampaignRecord campaign,
                                                   int nutrientPoints,
                                                   List<Candidate> candidates,
                                                   Set<String> authoritativeAllowList,
                                                   WarTuning tuning) {
        // The copy keeps later changes to the caller's list out of the result. List.copyOf throws
        // on null elements. Non-war purposes return every candidate unfiltered.
        List<Candidate> safeCandidates = candidates == null ? List.of() : List.copyOf(candidates);
        if (purpose != DeploymentPurpose.WAR) {
            return safeCandidates;
        }
        List<Candidate> legal = new ArrayList<>();
        // Each candidate is judged on its own with the same shared inputs, and the input order is
        // kept.
        for (Candidate candidate : safeCandidates) {
            if (evaluate(purpose, campaign, nutrientPoints, candidate, authoritativeAllowList, tuning)
                    .allowed()) {
                legal.add(candidate);
            }
        }
        return List.copyOf(legal);
    }

    private static Decision decision(Reason reason, Candidate candidate,
                                     WarMilitaryTier unitTier, WarMilitaryTier phaseTier,
                                     WarMilitaryTier nutrientTier) {
        return new Decision(reason, candidate, unitTier, phaseTier, nutrientTier);
    }

    /**
     * Entries are trimmed and lower-cased, empty or null entries are dropped, and an immutable set
     * is returned.
     */
    private static Set<String> normalizeAllowList(Set<String> values) {
        if (values == null || values.isEmpty()) {
            return Set.of();
        }
        Set<String> normalized = new HashSet<>();
        for (String value : values) {
            String id = normalize(value);
            if (!id.isEmpty()) {
                normalized.add(id);
            }
        }
        return Set.copyOf(normalized);
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the server's default locale.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
