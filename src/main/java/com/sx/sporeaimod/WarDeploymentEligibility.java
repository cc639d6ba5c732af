/*
 * Decides whether one unit may be deployed in a war campaign. It compares the unit's catalog tier
 * against ceilings set by the campaign phase and by nutrient points, then checks the calamity
 * switch for the top tier. evaluate gathers all four tiers and returns them with the first failing
 * reason, so callers can show why a unit was refused.
 */
package com.sx.sporeaimod;

/**
 * Explains and evaluates the four military admission constraints for one unit.
 */
public final class WarDeploymentEligibility {
    private WarDeploymentEligibility() {
    }

    /** Machine-stable rejection/admission reason. */
    public enum Reason {
        ALLOWED,
        NO_CAMPAIGN,
        PHASE_TOO_LOW,
        NUTRIENT_TIER_TOO_LOW,
        UNIT_NOT_WAR_ASSIGNED,
        WAR_CALAMITY_DISABLED
    }

    /**
     * Full admission result, including the effective tier derived from the phase and nutrient tiers.
     */
    public record Result(Reason reason,
                         WarMilitaryTier unitTier,
                         WarMilitaryTier phaseTier,
                         WarMilitaryTier nutrientTier,
                         WarMilitaryTier effectiveTier) {
        /**
         * True only for ALLOWED; every other reason means the unit was refused.
         */
        public boolean allowed() {
            return reason == Reason.ALLOWED;
        }
    }

    /**
     * Evaluates one unit against the phase ceiling, nutrient ceiling, war assignment, and war calamity flag.
     */
    public static Result evaluate(WarCampaignRecord campaign,
                                  int nutrientPoints,
                                  String unitId,
                                  WarTuning tuning) {
        // Falling back to defaults means every lookup below receives non-null tuning.
        WarTuning safeTuning = tuning == null ? WarTuning.defaults() : tuning;
        if (campaign == null) {
            // With no campaign, the unit and phase tiers are reported as NONE, but the nutrient
            // tier is still computed for display.
            return result(Reason.NO_CAMPAIGN, WarMilitaryTier.NONE, WarMilitaryTier.NONE, WarMilitaryTierRules.nutrientTier(nutrientPoints, safeTuning));
        }
        WarMilitaryTier unitTier = WarUnitTierCatalog.tierFor(unitId, safeTuning);
        WarMilitaryTier phaseTier = WarMilitaryTierRules.phaseTier(campaign.phase());
        WarMilitaryTier nutrientTier = WarMilitaryTierRules.nutrientTier(nutrientPoints, safeTuning);
        WarMilitaryTier effectiveTier = WarMilitaryTier.lowerOf(phaseTier, nutrientTier);
        // Checks run in a fixed order and the first failure wins. For example, a unit above both
        // the phase and nutrient ceilings reports PHASE_TOO_LOW. Comparisons use level(), so equal
        // levels pass.
        if (unitTier == WarMilitaryTier.NONE) {
            return new Result(Reason.UNIT_NOT_WAR_ASSIGNED, unitTier, phaseTier, nutrientTier, effectiveTier);
        }
        if (unitTier.level() > phaseTier.level()) {
            return new Result(Reason.PHASE_TOO_LOW, unitTier, phaseTier, nutrientTier, effectiveTier);
        }
        if (unitTier.level() > nutrientTier.level()) {
            return new Result(Reason.NUTRIENT_TIER_TOO_LOW, unitTier, phaseTier, nutrientTier, effectiveTier);
        }
        // A TIER_5 unit that clears both ceilings is still refused unless war calamities are
        // enabled.
        if (unitTier == WarMilitaryTier.TIER_5 && !safeTuning.warCalamitiesEnabled()) {
            return new Result(Reason.WAR_CALAMITY_DISABLED, unitTier, phaseTier, nutrientTier, effectiveTier);
        }
        return new Result(Reason.ALLOWED, unitTier, phaseTier, nutrientTier, effectiveTier);
    }

    /**
     * Derives effectiveTier the same way evaluate does. It is used only on the no-campaign path.
     */
    private static Result result(Reason reason, WarMilitaryTier unitTier, WarMilitaryTier phaseTier, WarMilitaryTier nutrientTier) {
        return new Result(reason, unitTier, phaseTier, nutrientTier, WarMilitaryTier.lowerOf(phaseTier, nutrientTier));
    }
}
