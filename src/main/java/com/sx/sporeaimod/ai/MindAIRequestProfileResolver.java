package com.sx.sporeaimod.ai;

import java.util.UUID;

/**
 * Applies the Mind's request profile to a request: output tokens are capped by the profile's
 * maxOutputTokensCap (0 means no cap); every other option is kept.
 */
public final class MindAIRequestProfileResolver {
    private final MindAIRequestProfilePolicy policy;

    public MindAIRequestProfileResolver(MindAIRequestProfilePolicy policy) {
        this.policy = policy;
    }

    public AIRequestOptions resolve(UUID mindId, AIRequestOptions base) {
        if (base == null || policy == null) {
            return base;
        }
        MindAIRequestProfile profile = policy.resolve(mindId, base);
        int cap = profile == null ? 0 : profile.maxOutputTokensCap();
        if (cap <= 0 || base.maxOutputTokens() <= cap) {
            return base;
        }
        return new AIRequestOptions(base.route(), cap, base.catalogCandidateCount(), base.memoryCandidateCount(),
                base.memorySelectedCount(), base.telemetrySession(), base.telemetryMindId());
    }
}
