package com.sx.sporeaimod.ai;

import java.util.UUID;

/**
 * Per-Mind request profile; returns null when the Mind has no request profile.
 */
@FunctionalInterface
public interface MindAIRequestProfilePolicy {
    MindAIRequestProfile resolve(UUID mindId, AIRequestOptions baseOptions);
}
