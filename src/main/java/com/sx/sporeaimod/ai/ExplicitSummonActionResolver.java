/*
 * All four slot inputs are trimmed to non-null strings. Only ACTION routes granting SUMMON or
 * CALAMITY are changed: a known calamity id is moved out of the unit slot, slots the route does
 * not permit are dropped, and a selected id replaces both slots when its kind is allowed.
 */
package com.sx.sporeaimod.ai;

import com.sx.sporeaimod.CalamityDeploymentService;

/**
 * Resolves the unit and calamity slots of an action, letting an explicit or catalog-grounded choice
 * override the model's slots.
 */
public final class ExplicitSummonActionResolver {
    private ExplicitSummonActionResolver() {
    }

    public static Resolution resolve(PromptRouteDecision routeDecision, String explicitCatalogUnitId,
            String catalogGroundedResponseUnitId, String modelUnit, String modelCalamity) {
        String explicitUnitId = clean(explicitCatalogUnitId);
        String catalogResponseUnitId = clean(catalogGroundedResponseUnitId);
        String unit = clean(modelUnit);
        String calamity = clean(modelCalamity);
        // Non-action routes keep the model's slots, cleaned only by trimming.
        if (routeDecision == null || routeDecision.route() != AIRequestRoute.ACTION) return new Resolution(unit, calamity);
        boolean allowsSummon = routeDecision.capabilities().contains(AIActionCapability.SUMMON);
        boolean allowsCalamity = routeDecision.capabilities().contains(AIActionCapability.CALAMITY);
        if (!allowsSummon && !allowsCalamity) return new Resolution(unit, calamity);
        // For example, with model unit X a known calamity, blank calamity and CALAMITY allowed,
        // calamity becomes X and unit is emptied. Without SUMMON the unit is cleared even when it
        // is not a calamity.
        if (!allowsSummon || CalamityDeploymentService.isKnownCalamityId(unit)) {
            if (allowsCalamity && calamity.isBlank() && CalamityDeploymentService.isKnownCalamityId(unit)) calamity = unit;
            unit = "";
        }
        // An unknown calamity id, or one on a route lacking CALAMITY, is discarded.
        if (!allowsCalamity || !CalamityDeploymentService.isKnownCalamityId(calamity)) calamity = "";
        // An explicit id always wins; the grounded response id is used only when both model slots are empty.
        String selectedId = !explicitUnitId.isBlank() ? explicitUnitId
                : unit.isBlank() && calamity.isBlank() ? catalogResponseUnitId : "";
        if (selectedId.isBlank()) return new Resolution(unit, calamity);
        // A selected id of a kind the route does not allow is ignored, leaving the already
        // filtered model slots.
        if (CalamityDeploymentService.isKnownCalamityId(selectedId)) {
            return allowsCalamity ? new Resolution("", selectedId) : new Resolution(unit, calamity);
        }
        return allowsSummon ? new Resolution(selectedId, "") : new Resolution(unit, calamity);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    public record Resolution(String unit, String calamity) {
    }
}
