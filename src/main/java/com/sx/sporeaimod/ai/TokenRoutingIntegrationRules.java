/*
 * Turns a route input and a few candidate counts into a RequestPlan. The plan holds the route
 * decision, whether catalog candidates go into the prompt, the JSON schema text, and request
 * options sized from clamped counts. compose routes the input itself, while composeResolved takes
 * a decision made earlier and routes only when that decision is null. Catalog candidates are
 * included only when the input allows executing actions and requiresCatalog agrees.
 */
package com.sx.sporeaimod.ai;

import java.util.List;
import java.util.Locale;

public final class TokenRoutingIntegrationRules {
    /**
     * Upper bound on catalog candidates passed to the options when the catalog is included.
     */
    public static final int CATALOG_TOP_K = 6;
    /**
     * Upper bound on selected memories passed to the options.
     */
    public static final int MEMORY_SELECTION_LIMIT = 4;

    private TokenRoutingIntegrationRules() {}

    public record RequestPlan(
        PromptRouteDecision decision,
        boolean includeCatalog,
        String schema,
        AIRequestOptions options,
        boolean executeActions
    ) {}

    public static RequestPlan compose(PromptRouter.RouteInput input,
                                      int catalogCandidateCount,
                                      int memoryCandidateCount,
                                      int memorySelectedCount,
                                      int configuredMaxTokens) {
        PromptRouter.RouteInput safeInput = safeInput(input);
        PromptRouteDecision decision = PromptRouter.route(safeInput);
        return composeResolved(safeInput, decision, catalogCandidateCount, memoryCandidateCount,
            memorySelectedCount, configuredMaxTokens);
    }

    public static RequestPlan composeResolved(PromptRouter.RouteInput input,
                                              PromptRouteDecision resolvedDecision,
                                              int catalogCandidateCount,
                                              int memoryCandidateCount,
                                              int memorySelectedCount,
                                              int configuredMaxTokens) {
        PromptRouter.RouteInput safeInput = safeInput(input);
        // A null input is replaced before routing, so PromptRouter.route always receives a
        // non-null input here.
        PromptRouteDecision decision = resolvedDecision == null ? PromptRouter.route(safeInput) : resolvedDecision;
        boolean includeCatalog = safeInput.executeActions()
            && requiresCatalog(decision, safeInput.playerText(),
            safeInput.automaticProtectionAction());
        // For example, 10 candidates become 6 and -3 become 0. When the catalog is off the count
        // is 0 whatever was passed in.
        int boundedCatalogCount = includeCatalog ? Math.min(CATALOG_TOP_K, Math.max(0, catalogCandidateCount)) : 0;
        // Only the selected count is clamped to 0..4. memoryCandidateCount is passed on as given.
        int boundedMemoryCount = Math.min(MEMORY_SELECTION_LIMIT, Math.max(0, memorySelectedCount));
        AIRequestOptions options = AIRequestOptions.forDecision(decision, configuredMaxTokens,
            boundedCatalogCount, memoryCandidateCount, boundedMemoryCount);
        return new RequestPlan(decision, includeCatalog, RouteJsonSchema.render(decision), options,
            safeInput.executeActions());
    }

    /**
     * The order of checks decides the result. CEASEFIRE wins over everything, CALAMITY alone is
     * enough, and otherwise SUMMON is required. So {CEASEFIRE, CALAMITY} gives false, {CALAMITY,
     * ITEM} gives true, and {ITEM} gives false.
     */
    public static boolean requiresCatalog(PromptRouteDecision decision, String playerText,
                                          boolean automaticProtectionAction) {
        if (decision == null || decision.route() != AIRequestRoute.ACTION) {
            return false;
        }
        if (decision.capabilities().contains(AIActionCapability.CEASEFIRE)) {
            return false;
        }
        if (decision.capabilities().contains(AIActionCapability.CALAMITY)) {
            return true;
        }
        if (!decision.capabilities().contains(AIActionCapability.SUMMON)) {
            return false;
        }
        // An automatic protection summon always needs the catalog, without looking at the player's
        // text.
        if (automaticProtectionAction) {
            return true;
        }
        // For a player-requested summon, the catalog is included unless the trimmed, lowercased
        // text contains any of the five escaped phrases below.
        String text = playerText == null ? "" : playerText.trim().toLowerCase(Locale.ROOT);
        return !(text.contains("\u9644\u9b54\u5e08") || text.contains("\u796d\u7940\u4f53")
            || text.contains("\u796d\u7940\u8005") || text.contains("\u732e\u796d")
            || text.contains("\u732e\u796d\u4f53"));
    }

    private static PromptRouter.RouteInput safeInput(PromptRouter.RouteInput input) {
        // A null input becomes one with three false flags, empty text and an empty list.
        return input == null
            ? new PromptRouter.RouteInput(false, false, false, "", List.of())
            : input;
    }
}
