/*
 * Per-request output limit, candidate counts and telemetry tags. Shorter constructors pass null
 * for telemetryMindId, and the five-argument one also takes the current TokenUsageLedger.SERVER
 * session. forDecision derives the output cap from the prompt route.
 */
package com.sx.sporeaimod.ai;

import java.util.UUID;

public record AIRequestOptions(
        AIRequestRoute route,
        int maxOutputTokens,
        int catalogCandidateCount,
        int memoryCandidateCount,
        int memorySelectedCount,
        long telemetrySession,
        UUID telemetryMindId
) {
    public AIRequestOptions(AIRequestRoute route, int maxOutputTokens, int catalogCandidateCount,
                            int memoryCandidateCount, int memorySelectedCount, long telemetrySession) {
        this(route, maxOutputTokens, catalogCandidateCount, memoryCandidateCount,
                memorySelectedCount, telemetrySession, null);
    }

    public AIRequestOptions(AIRequestRoute route, int maxOutputTokens, int catalogCandidateCount,
                            int memoryCandidateCount, int memorySelectedCount) {
        this(route, maxOutputTokens, catalogCandidateCount, memoryCandidateCount,
                memorySelectedCount, TokenUsageLedger.SERVER.captureSession());
    }

    /**
     * Every constructor path ends here: a null route becomes ACTION, maxOutputTokens is at least
     * 1, and the counts are floored at 0.
     */
    public AIRequestOptions {
        if (route == null) route = AIRequestRoute.ACTION;
        maxOutputTokens = Math.max(1, maxOutputTokens);
        catalogCandidateCount = Math.max(0, catalogCandidateCount);
        memoryCandidateCount = Math.max(0, memoryCandidateCount);
        memorySelectedCount = Math.max(0, memorySelectedCount);
    }

    /**
     * Returns a copy with only the mind id replaced; the captured session is kept.
     */
    public AIRequestOptions withTelemetryMind(UUID mindId) {
        return new AIRequestOptions(route, maxOutputTokens, catalogCandidateCount,
                memoryCandidateCount, memorySelectedCount, telemetrySession, mindId);
    }

    public static AIRequestOptions forDecision(PromptRouteDecision decision, int configuredMaxTokens,
                                               int catalogCandidateCount, int memoryCandidateCount,
                                               int memorySelectedCount) {
        // A null decision means DIALOGUE here, unlike the ACTION default of the compact
        // constructor.
        AIRequestRoute route = decision == null ? AIRequestRoute.DIALOGUE : decision.route();
        // The switch expression has no default, so adding a route constant will not compile until
        // it gets a limit here.
        int routeLimit = switch (route) {
            case DIALOGUE -> 384;
            case META -> 512;
            case ACTION -> 768;
            case WAR_STRATEGY -> 256;
        };
        // A non-positive configured value means no user cap. ACTION with 2048 gives 768, with 300
        // gives 300, and with 0 gives 768.
        int configuredLimit = configuredMaxTokens > 0 ? configuredMaxTokens : routeLimit;
        return new AIRequestOptions(route, Math.min(routeLimit, configuredLimit),
                catalogCandidateCount, memoryCandidateCount, memorySelectedCount);
    }
}
