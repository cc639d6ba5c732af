/*
 * Keeps, per Mind id, an optional provider override and an optional request profile in two
 * independent concurrent maps, and exposes them as policy callbacks. Every accepted change,
 * including clearing entries that were absent, increments a revision counter, so readers can
 * detect that routing changed.
 */
package com.sx.sporeaimod.ai;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Server-side per-Mind AI routing policy registry.
 *
 * <p>Holds runtime-only provider overrides and request profiles per Mind;
 * every change bumps the revision counter.</p>
 */
public final class MindAIRoutingRegistry {
    private static final MindAIRoutingRegistry GLOBAL = new MindAIRoutingRegistry();
    /**
     * Starts at 0 and only increases; calls with a null mind id return before bumping it.
     */
    private final AtomicLong revision = new AtomicLong();
    public long revision() { return revision.get(); }

    private final ConcurrentMap<UUID, AIProviderTarget> providerOverrides = new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, MindAIRequestProfile> requestProfiles = new ConcurrentHashMap<>();

    public static MindAIRoutingRegistry global() {
        return GLOBAL;
    }

    public void setProviderOverride(UUID mindId, AIProviderTarget target) {
        if (mindId == null) {
            return;
        }
        // A null target removes the override instead of storing null, which ConcurrentHashMap
        // would reject.
        if (target == null) {
            providerOverrides.remove(mindId);
        } else {
            providerOverrides.put(mindId, target);
        }
        revision.incrementAndGet();
    }

    public void setRequestProfile(UUID mindId, MindAIRequestProfile profile) {
        if (mindId == null) {
            return;
        }
        if (profile == null) {
            requestProfiles.remove(mindId);
        } else {
            requestProfiles.put(mindId, profile);
        }
        revision.incrementAndGet();
    }

    public void clear(UUID mindId) {
        if (mindId == null) {
            return;
        }
        providerOverrides.remove(mindId);
        requestProfiles.remove(mindId);
        revision.incrementAndGet();
    }

    /**
     * Empties both maps and bumps the revision once, even when nothing was stored.
     */
    public void clearAll() {
        providerOverrides.clear();
        requestProfiles.clear();
        revision.incrementAndGet();
    }

    public AIProviderTarget resolveProviderOverride(UUID mindId, AIProviderTarget globalTarget) {
        return mindId == null ? null : providerOverrides.get(mindId);
    }

    public MindAIRequestProfile resolveRequestProfile(UUID mindId, AIRequestOptions baseOptions) {
        return mindId == null ? null : requestProfiles.get(mindId);
    }

    /**
     * Adapts resolveProviderOverride to the policy interface, so the returned policy reads this
     * registry's live map on each call.
     */
    public MindAIProviderPolicy providerPolicy() {
        return this::resolveProviderOverride;
    }

    public MindAIRequestProfilePolicy requestProfilePolicy() {
        return this::resolveRequestProfile;
    }
}
