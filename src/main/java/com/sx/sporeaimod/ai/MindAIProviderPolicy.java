package com.sx.sporeaimod.ai;

import java.util.UUID;

/**
 * Per-Mind provider override; returns null when the Mind has no override.
 */
@FunctionalInterface
public interface MindAIProviderPolicy {
    AIProviderTarget resolve(UUID mindId, AIProviderTarget globalTarget);
}
