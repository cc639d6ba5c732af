package com.sx.sporeaimod.ai;

import java.util.UUID;

/**
 * Resolves the provider target of a request: the Mind's override when the policy gives one,
 * otherwise the global target. A bound but missing profile arrives as an override placeholder
 * (see MindAIRoutingSelectionApplier), so it never falls back to the global provider.
 */
public final class MindAIProviderResolver {
    private final MindAIProviderPolicy policy;

    public MindAIProviderResolver(MindAIProviderPolicy policy) {
        this.policy = policy;
    }

    public AIProviderTarget resolve(UUID mindId, AIProviderTarget globalTarget) {
        AIProviderTarget override = policy == null ? null : policy.resolve(mindId, globalTarget);
        return override != null ? override : globalTarget;
    }
}
