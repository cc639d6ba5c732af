/*
 * Single entry point for AI requests on behalf of minds. Each call reads the global provider
 * settings from HiveConfig and lets the per-mind resolver override them. It then picks a provider
 * client by preset name, falling back to the URL host, and shapes the request options through the
 * per-mind profile resolver. The general ask paths add relation context, prepare the prompt with
 * an entity catalog, guard it, send it, sanitise the reply and record the decision. Every public
 * request path returns an empty result when AI is disabled.
 */
package com.sx.sporeaimod.ai;

import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.MindRelationContextCache;
import com.sx.sporeaimod.MindRelationEventPrompt;
import com.sx.sporeaimod.ProtoProvocationSemanticBridge;
import com.sx.sporeaimod.SporeEntityCatalog;
import com.sx.sporeaimod.ai.providers.DeepSeekProvider;
import com.sx.sporeaimod.ai.providers.OpenAICompatibleProvider;
import com.sx.sporeaimod.ai.providers.VolcengineProvider;
import com.sx.sporeaimod.ai.providers.ZhipuProvider;

import java.net.URI;
import java.util.Locale;
import java.util.UUID;
import java.util.function.IntConsumer;

public final class AIClient {

    /**
     * Provider clients are shared singletons used by every request and thread.
     */
    private static final AIProvider DEEPSEEK = new DeepSeekProvider();
    private static final AIProvider ZHIPU = new ZhipuProvider();
    private static final AIProvider VOLCENGINE = new VolcengineProvider();
    private static final AIProvider OPENAI_COMPATIBLE = new OpenAICompatibleProvider();

    private static final MindAIRoutingRegistry ROUTING_REGISTRY = MindAIRoutingRegistry.global();
    /**
     * Volatile so that a policy installed on one thread is seen by requests on others. Resolvers
     * are replaced whole, never mutated. CultivationRoute relies on this: it compares resolver
     * identity to detect a change.
     */
    private static volatile MindAIProviderResolver mindProviderResolver =
            new MindAIProviderResolver(ROUTING_REGISTRY.providerPolicy());
    private static volatile MindAIRequestProfileResolver mindRequestProfileResolver =
            new MindAIRequestProfileResolver(ROUTING_REGISTRY.requestProfilePolicy());

    private AIClient() {
    }

    public static MindAIRoutingRegistry routingRegistry() {
        return ROUTING_REGISTRY;
    }

    /**
     * Replaces the resolver for all later calls. Any captured CultivationRoute becomes stale
     * because its resolver reference no longer matches.
     */
    public static void installMindProviderPolicy(MindAIProviderPolicy policy) {
        mindProviderResolver = new MindAIProviderResolver(policy);
    }

    public static void installMindRequestProfilePolicy(MindAIRequestProfilePolicy policy) {
        mindRequestProfileResolver = new MindAIRequestProfileResolver(policy);
    }

    /**
     * Rebuilds both resolvers from the registry's current policies, discarding any installed
     * overrides.
     */
    public static void restoreRoutingRegistryPolicies() {
        mindProviderResolver = new MindAIProviderResolver(ROUTING_REGISTRY.providerPolicy());
        mindRequestProfileResolver = new MindAIRequestProfileResolver(ROUTING_REGISTRY.requestProfilePolicy());
    }

    public static String ask(String prompt) {
        // Default options for callers that give none: ACTION route with a 768 limit.
        return ask(null, prompt, new AIRequestOptions(AIRequestRoute.ACTION, 768, 0, 0, 0));
    }

    public static String ask(String prompt, AIRequestOptions options) {
        return ask(null, prompt, options);
    }

    /**
     * Steps run in a fixed order: target resolution, then option shaping (with the mind tagged for
     * telemetry), relation context, catalog preparation, intent guard and the provider call. The
     * reply is sanitised against the same guarded prompt that was sent before it is recorded and
     * returned. A null mindId still flows through the resolvers and relation cache.
     */
    public static String ask(UUID mindId, String prompt, AIRequestOptions options) {
        if (!HiveConfig.ENABLE_AI.get()) return "";
        AIProviderTarget globalTarget = currentGlobalTarget();
        AIProviderTarget target = mindProviderResolver.resolve(mindId, globalTarget);
        AIProvider provider = selectProvider(target.providerPreset(), target.apiUrl());
        AIRequestOptions baseOptions = options == null ? new AIRequestOptions(AIRequestRoute.ACTION, 768, 0, 0, 0) : options;
        AIRequestOptions safeOptions = mindRequestProfileResolver.resolve(mindId, baseOptions).withTelemetryMind(mindId);
        String contextualPrompt = contextualPrompt(mindId, prompt, safeOptions);
        // The callback gives preparation on-demand access to the spore entity catalog: it receives
        // a query and limit and returns the selected text with its entry count.
        AIRequestPreparation.Prepared prepared = AIRequestPreparation.prepare(
                contextualPrompt,
                safeOptions,
                (query, limit) -> {
                    var selection = SporeEntityCatalog.selectAiCatalog(query, limit);
                    return new AIRequestPreparation.CatalogResult(selection.text(), selection.count());
                });
        String guardedPrompt = WishIntentGuard.augmentPrompt(prepared.prompt());
        String response = provider.ask(
                target.apiUrl(),
                target.apiKey(),
                target.model(),
                systemPrompt(),
                guardedPrompt,
                prepared.options());
        // Sanitising compares the reply with the exact guarded prompt, so the augmentation and the
        // sanitisation have to use the same string.
        String sanitized = WishIntentGuard.sanitize(guardedPrompt, response);
        ProtoProvocationSemanticBridge.recordModelDecision(mindId, guardedPrompt, sanitized);
        return sanitized;
    }

    public static MeasuredResponse askMeasured(UUID mindId, String prompt, AIRequestOptions options) {
        return askMeasured(mindId, prompt, options, ignored -> {
        });
    }

    /**
     * Same pipeline as ask, except the provider's measured call reports estimates through
     * estimateObserver; the one-argument overload passes a no-op.
     */
    public static MeasuredResponse askMeasured(UUID mindId, String prompt, AIRequestOptions options,
            IntConsumer estimateObserver) {
        if (!HiveConfig.ENABLE_AI.get()) return MeasuredResponse.empty();
        AIProviderTarget globalTarget = currentGlobalTarget();
        AIProviderTarget target = mindProviderResolver.resolve(mindId, globalTarget);
        AIProvider provider = selectProvider(target.providerPreset(), target.apiUrl());
        AIRequestOptions baseOptions = options == null ? new AIRequestOptions(AIRequestRoute.ACTION, 768, 0, 0, 0) : options;
        AIRequestOptions safeOptions = mindRequestProfileResolver.resolve(mindId, baseOptions).withTelemetryMind(mindId);
        String contextualPrompt = contextualPrompt(mindId, prompt, safeOptions);
        AIRequestPreparation.Prepared prepared = AIRequestPreparation.prepare(
                contextualPrompt,
                safeOptions,
                (query, limit) -> {
                    var selection = SporeEntityCatalog.selectAiCatalog(query, limit);
                    return new AIRequestPreparation.CatalogResult(selection.text(), selection.count());
                });
        String guardedPrompt = WishIntentGuard.augmentPrompt(prepared.prompt());
        String response = provider.askMeasured(
                target.apiUrl(),
                target.apiKey(),
                target.model(),
                systemPrompt(),
                guardedPrompt,
                prepared.options(),
                estimateObserver);
        // Usage is parsed from the raw provider reply before sanitising, which can change the
        // text.
        var usage = AIUsageLogger.parseUsage(response);
        String sanitized = WishIntentGuard.sanitize(guardedPrompt, response);
        ProtoProvocationSemanticBridge.recordModelDecision(mindId, guardedPrompt, sanitized);
        return new MeasuredResponse(sanitized, usage);
    }

    public record MeasuredResponse(String response, AIUsageLogger.UsageSnapshot usage) {
        /**
         * Null reply or usage are replaced with "" and an unknown snapshot, so callers never need
         * null checks.
         */
        public MeasuredResponse {
            response = response == null ? "" : response;
            usage = usage == null ? AIUsageLogger.UsageSnapshot.unknown() : usage;
        }

        public static MeasuredResponse empty() {
            return new MeasuredResponse("", AIUsageLogger.UsageSnapshot.unknown());
        }
    }

    // Appends relation facts unless the request is war strategy or already carries a compact current event.
    static String contextualPrompt(UUID mindId, String prompt, AIRequestOptions options) {
        String basePrompt = prompt == null ? "" : prompt;
        if ((options != null && options.route() == AIRequestRoute.WAR_STRATEGY)
                || MindRelationEventPrompt.hasCompactCurrentEvent(basePrompt)) return basePrompt;
        // A blank fact string leaves the prompt unchanged. Otherwise the facts are appended after
        // a blank line under a fixed heading.
        String relationFacts = MindRelationContextCache.get(mindId);
        return relationFacts.isBlank() ? basePrompt
                : basePrompt + "\n\n【当前多心智关系事实】\n" + relationFacts;
    }

    /**
     * Lighter path for rewriting visible speech. It uses a DIALOGUE route capped at 256 and skips
     * relation context, catalog preparation and the wish guard. The mind's personality context
     * from the original prompt is placed before the rewrite instructions.
     */
    public static String rewriteVisibleSpeech(UUID mindId, String originalPrompt, String rewritePrompt, AIRequestOptions options) {
        if (!HiveConfig.ENABLE_AI.get()) return "";
        AIProviderTarget globalTarget = currentGlobalTarget();
        AIProviderTarget target = mindProviderResolver.resolve(mindId, globalTarget);
        AIProvider provider = selectProvider(target.providerPreset(), target.apiUrl());
        // Keeps the caller's telemetry session when options are given; otherwise a new session is
        // captured from the server ledger.
        AIRequestOptions dialogueOptions = new AIRequestOptions(AIRequestRoute.DIALOGUE, 256, 0, 0, 0,
                options == null ? TokenUsageLedger.SERVER.captureSession() : options.telemetrySession());
        AIRequestOptions safeOptions = mindRequestProfileResolver.resolve(mindId, dialogueOptions).withTelemetryMind(mindId);
        String personalityAwarePrompt = MindSpeechRewriteContext.extract(originalPrompt) + "\n\n"
                + (rewritePrompt == null ? "" : rewritePrompt);
        return provider.ask(target.apiUrl(), target.apiKey(), target.model(),
                systemPrompt(), personalityAwarePrompt, safeOptions);
    }

    /**
     * Snapshot of the routing state for one mind's cultivation decision. It holds the registry
     * revision, both resolver instances, the resolved target and META options capped at 64, so a
     * later call can detect whether any of them has changed.
     */
    public static final class CultivationRoute {
        private final java.util.UUID mindId; private final AIProviderTarget target;
        private final AIRequestOptions options; private final MindAIProviderResolver resolver;
        private final MindAIRequestProfileResolver profileResolver; private final long revision;
        private CultivationRoute(java.util.UUID mindId) {
            this.mindId = mindId; resolver = mindProviderResolver;
            profileResolver = mindRequestProfileResolver; revision = ROUTING_REGISTRY.revision();
            target = resolver.resolve(mindId, currentGlobalTarget());
            options = profileResolver.resolve(mindId, new AIRequestOptions(AIRequestRoute.META, 64, 0, 0, 0)).withTelemetryMind(mindId);
        }
        public long revision() { return revision; }
        /**
         * Returns a fixed string, so converting a route to text never exposes the captured target
         * and its API key.
         */
        @Override public String toString() { return "CultivationRoute[redacted]"; }
    }
    public static CultivationRoute captureCultivationRoute(java.util.UUID mindId) {
        // Yields null for a null mind or when AI is disabled; askCultivation treats a null route
        // as stale.
        return mindId == null || !HiveConfig.ENABLE_AI.get() ? null : new CultivationRoute(mindId);
    }
    /**
     * A route is current only if AI is still enabled, the registry revision and both resolver
     * instances are unchanged, and a fresh resolution gives an equal target and equal options. A
     * change to the global config, such as the API key, therefore also invalidates it.
     */
    public static boolean cultivationRouteCurrent(CultivationRoute route) {
        return route != null && HiveConfig.ENABLE_AI.get()
                && route.revision == ROUTING_REGISTRY.revision()
                && route.resolver == mindProviderResolver
                && route.profileResolver == mindRequestProfileResolver
                && route.target.equals(mindProviderResolver.resolve(route.mindId, currentGlobalTarget()))
                && route.options.equals(mindRequestProfileResolver.resolve(route.mindId,
                        new AIRequestOptions(AIRequestRoute.META, 64, 0, 0, 0)).withTelemetryMind(route.mindId));
    }
    /**
     * Returns "" without contacting a provider when the route is stale. Otherwise it sends with
     * its own fixed JSON-only instruction instead of the shared system prompt.
     */
    public static String askCultivation(CultivationRoute route, String prompt) {
        if (!cultivationRouteCurrent(route)) return "";
        AIProviderTarget target = route.target;
        return selectProvider(target.providerPreset(), target.apiUrl()).ask(target.apiUrl(),
                target.apiKey(), target.model(),
                "Decide whether this Mind should invest in one calamity womb. Return only JSON: {\"cultivate\":true} or {\"cultivate\":false}. No actions, text or invented resources.",
                prompt, route.options);
    }

    /**
     * For named presets, the preset's default URL and model replace the configured ones. AUTO and
     * CUSTOM keep the config values. The API key always comes from config.
     */
    private static AIProviderTarget currentGlobalTarget() {
            HiveConfig.AIProviderPreset preset = HiveConfig.AI_PROVIDER_PRESET.get();
            String apiUrl = HiveConfig.API_URL.get();
            String model = HiveConfig.MODEL.get();
            if (preset != HiveConfig.AIProviderPreset.CUSTOM && preset != HiveConfig.AIProviderPreset.AUTO) {
                apiUrl = presetUrl(preset);
                model = presetModel(preset);
            }
            return new AIProviderTarget(preset.name(), apiUrl, HiveConfig.API_KEY.get(), model);
    }

    private static AIProvider selectProvider(String presetName, String apiUrl) {
        String normalized = presetName == null ? "" : presetName.trim().toUpperCase(java.util.Locale.ROOT);
        return switch (normalized) {
            case "DEEPSEEK" -> DEEPSEEK;
            case "ZHIPU", "ZHIPU_GLM" -> ZHIPU;
            case "VOLCENGINE", "VOLCENGINE_DOUBAO", "DOUBAO" -> VOLCENGINE;
            case "OPENAI", "GOOGLE_GEMINI", "GEMINI", "ALIBABA_QWEN", "QWEN", "CUSTOM" -> OPENAI_COMPATIBLE;
            case "AUTO", "" -> detectProvider(apiUrl);
            default -> detectProvider(apiUrl);
        };
    }

    /**
     * The first match wins, in the order shown. Any URL that matches none of the hosts uses the
     * OpenAI-compatible client.
     */
    private static AIProvider detectProvider(String apiUrl) {
        if (isHost(apiUrl, "deepseek")) {
            return DEEPSEEK;
        }
        if (isHost(apiUrl, "bigmodel.cn")) {
            return ZHIPU;
        }
        if (isHost(apiUrl, "volces.com") || isHost(apiUrl, "volcengine.com")) {
            return VOLCENGINE;
        }
        return OPENAI_COMPATIBLE;
    }

    private static String presetUrl(HiveConfig.AIProviderPreset preset) {
        return switch (preset) {
            case AUTO, CUSTOM -> HiveConfig.API_URL.get();
            default -> MindAIProviderPresetDefaults.apiUrl(preset.name());
        };
    }

    private static String presetModel(HiveConfig.AIProviderPreset preset) {
        return switch (preset) {
            case AUTO, CUSTOM -> HiveConfig.MODEL.get();
            default -> MindAIProviderPresetDefaults.model(preset.name());
        };
    }

    /**
     * Only the parsed host is searched. A URL without a scheme, such as "api.deepseek.com/v1",
     * parses with a null host and returns false. The whole string is searched only when parsing
     * throws.
     */
    private static boolean isHost(String apiUrl, String fragment) {
        if (apiUrl == null || apiUrl.isBlank()) {
            return false;
        }
        try {
            String host = URI.create(apiUrl.trim()).getHost();
            return host != null && host.toLowerCase(java.util.Locale.ROOT).contains(fragment);
        } catch (Exception ignored) {
            return apiUrl.toLowerCase(java.util.Locale.ROOT).contains(fragment);
        }
    }

    /**
     * Shared system prompt for ask, askMeasured and speech rewriting; cultivation requests send
     * their own instruction instead.
     */
    private static String systemPrompt() {
        return AIStableSystemPrompt.render();
    }
}
