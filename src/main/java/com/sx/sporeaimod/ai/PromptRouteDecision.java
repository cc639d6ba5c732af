/*
 * Immutable route decision for one request, whose factories build dialogue, meta and action
 * routes.
 */
package com.sx.sporeaimod.ai;

import java.util.Set;

/**
 * 单次请求的不可变路由决策。
 */
public record PromptRouteDecision(AIRequestRoute route, Set<AIActionCapability> capabilities) {
    public PromptRouteDecision {
        if (route == null) route = AIRequestRoute.DIALOGUE;
        // A null route becomes dialogue and null capabilities become empty; Set.copyOf makes the
        // set unmodifiable and throws on null elements.
        capabilities = capabilities == null ? Set.of() : Set.copyOf(capabilities);
    }

    public static PromptRouteDecision dialogue() {
        return new PromptRouteDecision(AIRequestRoute.DIALOGUE, Set.of());
    }

    public static PromptRouteDecision meta() {
        return new PromptRouteDecision(AIRequestRoute.META, Set.of());
    }

    public static PromptRouteDecision action(AIActionCapability capability) {
        return new PromptRouteDecision(AIRequestRoute.ACTION, Set.of(capability));
    }

    public static PromptRouteDecision action(AIActionCapability... capabilities) {
        // Set.of throws on duplicate or null capabilities.
        return new PromptRouteDecision(AIRequestRoute.ACTION, Set.of(capabilities));
    }
}
