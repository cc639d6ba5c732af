/*
 * Schedules and settles AI-provider war-strategy decisions for each Mind taking part in a war
 * campaign, driven by the server tick. Due autonomous asks and non-player events become one
 * coalesced pending event per Mind, held in PENDING_EVENTS; ready events pass cadence, due,
 * billing and queue gates in submitImmediate and then go to dispatch. dispatch reserves the hourly
 * budget, records the ask, and runs the provider call off the server thread; the result returns
 * through server.execute to resolve. resolve rechecks the generation, in-flight ownership,
 * campaign continuity, personality revision and decision fingerprint before adopting a plan and
 * applying its effects. It then hands the Mind's next queued request to dispatchOrDrop, which
 * re-gates it before dispatching again.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.AIStableSystemPrompt;
import com.sx.sporeaimod.ai.AIUsageLogger;
import com.sx.sporeaimod.ai.TokenTelemetry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;

/** Periodic server-authoritative war-planning ticker. */
public final class WarStrategyService {
    /**
     * Passed as the output cap in the request options, and also added to the input estimate when
     * the hourly budget is reserved: an input estimate of 1,800 reserves 2,056 tokens.
     */
    public static final int STRATEGY_MAX_OUTPUT_TOKENS = 256;
    /**
     * Passed to fact assembly as the observation freshness window; 6,000 ticks is 300 seconds at
     * 20 ticks per second.
     */
    public static final long OBSERVATION_FRESHNESS_TICKS = 6000L;

    /**
     * Converts every seconds-valued tuning setting into game ticks.
     */
    private static final long TICKS_PER_SECOND = 20L;
    /**
     * Requests waiting behind a Mind's in-flight request; tick trims it to MAX_QUEUED_REQUESTS
     * after each flush.
     */
    private static final List<WarStrategyRequest> QUEUE = WarStrategySchedulerRules.newQueue();
    /** The exact queued/in-flight dedupe identity. */
    private static final List<WarStrategyRequestKey> IN_FLIGHT = new ArrayList<>();
    /**
     * Records which campaign record instance dispatched each in-flight key, so resolve can discard
     * a response whose campaign was torn down or replaced while the call was out.
     */
    private static final Map<WarStrategyRequestKey, WarCampaignRecord> IN_FLIGHT_OWNERS = new HashMap<>();
    /** Per-Mind anchor for the real-provider soft-cap; kept in memory only. */
    private static final Map<UUID, Long> LAST_PROVIDER_ASK_BY_MIND = new HashMap<>();
    /** Single coalesced pending autonomous war-AI event per Mind. */
    private static final Map<UUID, WarAiCadenceRules.PendingEvent> PENDING_EVENTS = new HashMap<>();
    /** Per-Mind quiet backoff and consecutive-failure state. */
    private static final Map<UUID, WarAiCadenceRules.Backoff> BACKOFF_BY_MIND = new HashMap<>();
    /**
     * Retirement fence. Advanced whenever the provider is retired; async completions dispatched under
     * an older generation are discarded.
     */
    private static long providerGeneration;
    /**
     * True after a tick that saw the provider enabled. The generation advances only on the
     * enabled-to-disabled transition, not on every disabled tick.
     */
    private static boolean providerActive;

    /**
     * Dispatch continuity captured before an ask leaves the server thread. Completion compares the
     * same identities; request-key existence alone cannot distinguish a repeated side or epoch.
     */
    private record DecisionIdentity(
            WarStrategyDecisionFingerprint fingerprint,
            WarStrategySnapshotContext currentLegality
    ) {
    }

    /** The measured completion plus the settlement authority that admitted the request. */
    private record WarProviderCompletion(
            WarAiUsageTelemetry.Admission admission,
            WarAiBudgetRules.Admission budgetAdmission,
            AIClient.MeasuredResponse measured
    ) {
        /**
         * Normalises a null measured response to the empty one, so resolve can read its response
         * and usage without null checks.
         */
        private WarProviderCompletion {
            measured = measured == null ? AIClient.MeasuredResponse.empty() : measured;
        }
    }

    /**
     * Static-only holder; all scheduling state lives in the static fields above.
     */
    private WarStrategyService() {
    }

    /**
     * Queue due campaign Minds as coalesced events, submit the ready ones, and bound the queue.
     */
    public static void tick(
            MinecraftServer server,
            MultiMindWorldData state,
            WarTheaterConfig.Tuning tuning,
            long now
    ) {
        // Without a server, world state and tuning there is nothing to schedule.
        if (server == null || state == null || tuning == null) {
            return;
        }
        // A disabled war theater leaves every queue and map untouched, unlike a disabled provider
        // below.
        if (!tuning.enabled()) {
            return;
        }
        // While the provider is disabled, retire the running generation and drop pending and queued work.
        if (!providerEnabled()) {
            // Advancing the generation here makes resolve discard any completion from a request
            // dispatched before the provider went off.
            if (providerActive) {
                providerGeneration += 1L;
            }
            providerActive = false;
            PENDING_EVENTS.clear();
            QUEUE.clear();
            return;
        }
        // Marks the running generation live, so a later disabled tick knows to retire it.
        providerActive = true;
        // A zero or negative interval is clamped to one second: 30 seconds gives 600 ticks, and 0
        // gives 20 ticks.
        long intervalTicks = Math.max(1L, tuning.strategyDecisionIntervalSeconds()) * TICKS_PER_SECOND;
        // The coalescing window may be zero, unlike the decision interval.
        long coalesceTicks = Math.max(0L, tuning.warAiEventCoalesceSeconds()) * TICKS_PER_SECOND;
        // Stable campaign order keeps queueing independent of hash-set iteration.
        for (WarCampaignRecord campaign : orderedCampaigns(state)) {
            // Both sides of a campaign are offered in sorted mind-id order, so the order of
            // queueing is reproducible.
            for (UUID mindId : orderedMinds(campaign)) {
                askIfDue(state, campaign, mindId, now, intervalTicks, coalesceTicks);
            }
        }
        // Flushing after the scan lets events that are already ready, including ones just offered
        // this tick, be submitted in the same tick.
        flushReadyEvents(server, state, tuning, now);
        // The cap is applied last, so requests enqueued during the flush are counted too.
        WarStrategySchedulerRules.enforceQueueCap(QUEUE, WarStrategySchedulerRules.MAX_QUEUED_REQUESTS);
    }

    /** Cancel queued/in-flight strategy requests at server shutdown (or after a persisted-state wipe). */
    public static void clearAll() {
        // Emptying these together leaves no in-flight key, owner, pending event, billing anchor or
        // backoff pointing at a Mind that has gone.
        QUEUE.clear();
        IN_FLIGHT.clear();
        IN_FLIGHT_OWNERS.clear();
        LAST_PROVIDER_ASK_BY_MIND.clear();
        PENDING_EVENTS.clear();
        BACKOFF_BY_MIND.clear();
        // Any provider call still running is discarded in resolve when it returns, because its
        // captured generation no longer matches.
        providerGeneration += 1L;
        // The next enabled tick sets this flag again; until then a disabled provider does not
        // advance the generation a second time.
        providerActive = false;
        // Keep presentation-only dedupe/cooldown/feed state bounded by the live server lifecycle.
        WarStrategyRuntimeRules.clearAll();
        WarRolePlayBulletinService.clearAll();
        WarAiUsageTelemetry.clearAll();
    }

    /**
     * Cancel one campaign's pending and in-flight strategy at its authoritative teardown site. An
     * asynchronous response that returns after an identity change remains rejected by completion-time
     * identity validation.
     */
    public static void clearForCampaign(UUID campaignId) {
        // A null campaign id matches nothing, so there is nothing to cancel.
        if (campaignId == null) {
            return;
        }
        // Queue, in-flight keys and owners are cleared for the campaign; the per-Mind backoff and
        // billing anchors are kept, because they belong to the Mind rather than the campaign.
        WarStrategySchedulerRules.removeCampaign(QUEUE, campaignId);
        WarStrategySchedulerRules.removeCampaignKeys(IN_FLIGHT, campaignId);
        WarStrategyInFlightOwnershipRules.clearCampaign(IN_FLIGHT_OWNERS, campaignId);
        // A coalesced pending event is dropped only when it belongs to this campaign; the same
        // Mind's events for other campaigns stay.
        PENDING_EVENTS.entrySet().removeIf(entry ->
                campaignId.equals(entry.getValue().campaignId()));
        WarStrategyRuntimeRules.clearCampaign(campaignId);
    }

    /** Remove every queued, in-flight, dedupe, cooldown, or guard-feed row for one deleted Mind. */
    public static void clearForMind(UUID mindId) {
        // A null mind id matches nothing.
        if (mindId == null) {
            return;
        }
        // Each per-Mind map is cleared here, along with queued requests, in-flight keys and owner
        // rows for the Mind; the provider generation is not advanced.
        PENDING_EVENTS.remove(mindId);
        BACKOFF_BY_MIND.remove(mindId);
        LAST_PROVIDER_ASK_BY_MIND.remove(mindId);
        QUEUE.removeIf(request -> request != null && mindId.equals(request.mindId()));
        IN_FLIGHT.removeIf(key -> key != null && mindId.equals(key.mindId()));
        IN_FLIGHT_OWNERS.keySet().removeIf(key -> key != null && mindId.equals(key.mindId()));
        WarStrategyRuntimeRules.clearMind(mindId);
        WarRolePlayBulletinService.clearForMind(mindId);
    }

    private static void askIfDue(
            MultiMindWorldData state,
            WarCampaignRecord campaign,
            UUID mindId,
            long now,
            long intervalTicks,
            long coalesceTicks
    ) {
        // The campaign id is derived from the two mind ids, not read from a stored field; every
        // lookup in this class uses the same derivation.
        UUID campaignId = WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId());
        WarStrategyPlan lastAccepted = state.getWarStrategyPlan(campaignId, mindId);
        // Only the autonomous-expiry trigger is checked here; player orders and other events
        // arrive through notifyTrigger.
        if (!WarStrategyRuntimeRules.isDue(lastAccepted, campaignId, mindId, now, intervalTicks,
                WarStrategyTrigger.AUTONOMOUS_EXPIRY)) {
            return;
        }
        // Starts with an empty target list; refreshFacts fills the candidate targets when the
        // request is actually submitted.
        WarStrategyRequest request = new WarStrategyRequest(
                campaignId, mindId, WarStrategyTrigger.AUTONOMOUS_EXPIRY, now, List.of());
        // Goes into the Mind's single pending event, where it may merge with an event already
        // waiting.
        queueEvent(request, coalesceTicks);
    }

    /** A player army order is submitted immediately instead of being coalesced. */
    public static void notifyPlayerOrder(
            MinecraftServer server,
            MultiMindWorldData state,
            WarTheaterConfig.Tuning tuning,
            UUID campaignId,
            UUID mindId,
            long now
    ) {
        // Routed through notifyTrigger, whose PLAYER_ORDER branch skips coalescing.
        notifyTrigger(server, state, tuning, campaignId, mindId, WarStrategyTrigger.PLAYER_ORDER, now);
    }

    /**
     * Submit one server-/player-authored semantic war event through the standard strategy request,
     * revalidation, deduplication, telemetry, and propose-then-validate path.
     */
    public static void notifyTrigger(
            MinecraftServer server,
            MultiMindWorldData state,
            WarTheaterConfig.Tuning tuning,
            UUID campaignId,
            UUID mindId,
            WarStrategyTrigger trigger,
            long now) {
        // Stay inert while the war-AI provider is disabled.
        if (server == null || state == null || tuning == null
                || campaignId == null || mindId == null || trigger == null || !providerEnabled()) {
            // Every other event is ignored while any argument is missing or the provider is off,
            // so nothing piles up for later.
            return;
        }
        WarStrategyRequest request =
                new WarStrategyRequest(campaignId, mindId, trigger, now, List.of());
        if (trigger == WarStrategyTrigger.PLAYER_ORDER) {
            // A player order supersedes an unsent autonomous event and must answer immediately.
            PENDING_EVENTS.remove(mindId);
            submitImmediate(server, state, tuning, request, now);
            return;
        }
        // Uses the same clamped seconds-to-ticks conversion as tick.
        long coalesceTicks = Math.max(0L, tuning.warAiEventCoalesceSeconds()) * TICKS_PER_SECOND;
        queueEvent(request, coalesceTicks);
    }

    /**
     * compute keeps at most one pending event per Mind; WarAiCadenceRules.offer decides how a new
     * request combines with the one already waiting.
     */
    private static void queueEvent(WarStrategyRequest request, long coalesceTicks) {
        if (request == null) {
            return;
        }
        PENDING_EVENTS.compute(request.mindId(), (mindId, existing) ->
                WarAiCadenceRules.offer(existing, request, coalesceTicks));
    }

    /**
     * Unlike queueEvent, the event gets an explicit not-before tick worked out by the admission
     * gates, and is merged rather than offered.
     */
    private static void queueEventAt(WarStrategyRequest request, long notBeforeTick) {
        if (request == null) {
            return;
        }
        WarAiCadenceRules.PendingEvent deferred = WarAiCadenceRules.deferUntil(request, notBeforeTick);
        PENDING_EVENTS.compute(request.mindId(), (mindId, existing) ->
                WarAiCadenceRules.mergePending(existing, deferred));
    }

    /**
     * Submits every pending event that is ready at this tick, in ascending mind-id order.
     */
    private static void flushReadyEvents(
            MinecraftServer server,
            MultiMindWorldData state,
            WarTheaterConfig.Tuning tuning,
            long now
    ) {
        // The ready list is copied out first, because submitImmediate can rewrite PENDING_EVENTS
        // through deferral while this loop runs.
        List<WarAiCadenceRules.PendingEvent> ready = PENDING_EVENTS.values().stream()
                .filter(pending -> WarAiCadenceRules.ready(pending, now))
                .sorted(Comparator.comparing(WarAiCadenceRules.PendingEvent::mindId))
                .toList();
        for (WarAiCadenceRules.PendingEvent event : ready) {
            // Skip events replaced or removed since the ready list was taken.
            if (!PENDING_EVENTS.remove(event.mindId(), event)) {
                continue;
            }
            // Removed from the pending map before submission; if the gates refuse, submitImmediate
            // puts a deferred copy back.
            submitImmediate(server, state, tuning, event.request(), now);
        }
    }

    /**
     * Submit one request now when its cadence, billing and queue gates admit it, after current
     * assembly and validation; otherwise defer it.
     */
    private static void submitImmediate(
            MinecraftServer server,
            MultiMindWorldData state,
            WarTheaterConfig.Tuning tuning,
            WarStrategyRequest queuedFacts,
            long now
    ) {
        // The provider may have gone off since the event was queued; the request is then dropped
        // rather than deferred.
        if (queuedFacts == null || !providerEnabled()) {
            return;
        }
        UUID campaignId = queuedFacts.campaignId();
        UUID mindId = queuedFacts.mindId();
        WarStrategyTrigger trigger = queuedFacts.trigger();
        // Null when the campaign has ended or the Mind is no longer one of its two sides, which
        // also drops the request.
        WarCampaignRecord campaign = campaignById(state, campaignId, mindId);
        if (campaign == null) {
            return;
        }

        // Recomputed from the current tuning rather than taken from the values tick used to queue
        // the event.
        long intervalTicks = strategyIntervalTicks(tuning);
        long quietMaxTicks = quietBackoffMaxTicks(tuning);
        // A Mind with a request already in flight only queues the new one behind it.
        if (WarStrategySchedulerRules.hasMindInFlight(IN_FLIGHT, mindId)) {
            WarStrategySchedulerRules.enqueue(QUEUE, queuedFacts, IN_FLIGHT);
            return;
        }

        WarStrategyPlan lastAccepted = state.getWarStrategyPlan(campaignId, mindId);
        // Takes the latest of the decision-due tick, the billing soft-cap tick and the Mind's
        // backoff; Long.MAX_VALUE means never.
        long notBeforeTick = earliestAdmissionTick(queuedFacts, lastAccepted, now, intervalTicks);
        // Event cadence defers, never rejects, when the live due/rate/enqueue primitive must adjudicate.
        if (now < notBeforeTick
                || !WarStrategyRuntimeRules.shouldAskFor(
                QUEUE, queuedFacts, now, intervalTicks, lastAccepted)) {
            // The event is put back as pending with its not-before tick instead of being refused;
            // a PLAYER_ORDER is dropped here instead.
            deferUntilAdmissible(queuedFacts, notBeforeTick);
            return;
        }
        // Assemble only once the due/rate/queue gates could admit the request.
        WarStrategyFactRules.Assembled assembled = WarAiCadenceRules.afterAdmission(
                now, notBeforeTick,
                () -> assemble(server, state, tuning, campaign, mindId, now)).orElse(null);
        // Missing facts drop the request without deferral; a later autonomous expiry will ask
        // again.
        if (assembled == null) {
            return;
        }
        // Observation freshness is recalculated against the current tick before admission.
        WarStrategyRequest request = WarAiCadenceRules.refreshFacts(
                queuedFacts, now, assembled.candidateTargetIds());
        // Captured now so that resolve can compare the same fingerprint and legality after the
        // provider answers.
        DecisionIdentity identity = decisionIdentity(
                server, state, request, assembled, now);
        // When the facts match those behind the retained plan, the cadence is re-armed and no paid
        // request is sent.
        if (reuseUnchanged(request, identity, lastAccepted, now, intervalTicks, quietMaxTicks)) {
            return;
        }
        // Eligibility says a decision is due; the separate soft cap decides whether a paid
        // request may leave.
        if (!mayBill(mindId, now, intervalTicks, trigger)) {
            deferUntilAdmissible(request,
                    earliestAdmissionTick(request, lastAccepted, now, intervalTicks));
            return;
        }
        // A false result from enqueue ends the submission with nothing in flight.
        if (!WarStrategySchedulerRules.enqueue(QUEUE, request, IN_FLIGHT)) {
            return;
        }
        // Moves the request from the queue into IN_FLIGHT; only a request that made that move is
        // dispatched.
        if (!WarStrategySchedulerRules.beginDispatch(QUEUE, IN_FLIGHT, request)) {
            return;
        }
        dispatch(server, state, campaign, request, assembled, identity.fingerprint(),
                intervalTicks, quietMaxTicks);
    }

    /**
     * Puts a refused request back as a pending event at its earliest admissible tick.
     */
    private static void deferUntilAdmissible(WarStrategyRequest request, long notBeforeTick) {
        // PLAYER_ORDER is never deferred.
        if (request == null
                || request.trigger() == WarStrategyTrigger.PLAYER_ORDER) {
            return;
        }
        queueEventAt(request, notBeforeTick);
    }

    /**
     * Returns the first tick at which a request could pass every gate; a null request yields
     * Long.MAX_VALUE.
     */
    private static long earliestAdmissionTick(
            WarStrategyRequest request,
            WarStrategyPlan lastAccepted,
            long now,
            long intervalTicks
    ) {
        if (request == null) {
            return Long.MAX_VALUE;
        }
        // The tick the decision rules next allow a new plan for this campaign, Mind and trigger.
        long decisionDueTick = WarStrategyRuntimeRules.nextEligibleTick(
                lastAccepted,
                request.campaignId(),
                request.mindId(),
                now,
                intervalTicks,
                request.trigger());
        // The tick the per-Mind billing soft cap next allows a paid ask.
        long billingDueTick = providerBillingNotBefore(
                request.mindId(), now, intervalTicks, request.trigger());
        // Combined with the Mind's backoff state; the cadence rules weigh the trigger as well.
        return WarAiCadenceRules.admissionNotBefore(now,
                BACKOFF_BY_MIND.get(request.mindId()),
                decisionDueTick,
                billingDueTick,
                request.trigger());
    }

    /**
     * A config entry that is still null counts as disabled.
     */
    private static boolean providerEnabled() {
        return HiveConfig.ENABLE_WAR_AI_STRATEGY != null
                && WarStrategyProviderModeRules.providerEnabled(HiveConfig.ENABLE_WAR_AI_STRATEGY.get());
    }

    /**
     * Synchronized on the class, like providerBillingNotBefore and noteProviderAsk, which read and
     * write the same anchor map; a Mind with no recorded ask passes a null anchor to the rules.
     */
    private static synchronized boolean mayBill(
            UUID mindId, long now, long intervalTicks, WarStrategyTrigger trigger
    ) {
        return mindId != null && WarStrategyProviderModeRules.mayBill(
                LAST_PROVIDER_ASK_BY_MIND.get(mindId), now, intervalTicks, trigger);
    }

    /**
     * A named entry point for dispatchOrDrop's gate check; it gives the same answer as mayBill.
     */
    private static boolean billingAllowedAt(
            UUID mindId, long now, long intervalTicks, WarStrategyTrigger trigger) {
        return mayBill(mindId, now, intervalTicks, trigger);
    }

    /**
     * Same conversion as in tick: 45 seconds gives 900 ticks, and 0 is clamped to 20.
     */
    private static long strategyIntervalTicks(WarTheaterConfig.Tuning tuning) {
        return Math.max(1L, tuning.strategyDecisionIntervalSeconds()) * TICKS_PER_SECOND;
    }

    /**
     * Upper bound in ticks handed to the backoff rules; zero or less is clamped to one second.
     */
    private static long quietBackoffMaxTicks(WarTheaterConfig.Tuning tuning) {
        return Math.max(1L, tuning.warAiQuietBackoffMaxSeconds()) * TICKS_PER_SECOND;
    }

    /**
     * The billing tick for a request, mirroring the soft cap in mayBill.
     */
    private static synchronized long providerBillingNotBefore(
            UUID mindId, long now, long intervalTicks, WarStrategyTrigger trigger
    ) {
        if (mindId == null) {
            return Long.MAX_VALUE;
        }
        // Player orders are never held back by the soft cap; a negative tick is clamped to 0.
        if (trigger == WarStrategyTrigger.PLAYER_ORDER) {
            return Math.max(0L, now);
        }
        Long lastAsk = LAST_PROVIDER_ASK_BY_MIND.get(mindId);
        // A Mind never billed in memory, for example after a restart, may ask at once.
        if (lastAsk == null) {
            return Math.max(0L, now);
        }
        long interval = Math.max(1L, intervalTicks);
        // Saturates instead of overflowing: a last ask at 1,000 with a 600-tick interval gives
        // 1,600, and an anchor near Long.MAX_VALUE gives Long.MAX_VALUE.
        return lastAsk > Long.MAX_VALUE - interval ? Long.MAX_VALUE : lastAsk + interval;
    }

    /**
     * Sets the Mind's soft-cap anchor; the billing checks above measure one interval from this
     * tick.
     */
    private static synchronized void noteProviderAsk(UUID mindId, long now) {
        if (mindId != null) {
            LAST_PROVIDER_ASK_BY_MIND.put(mindId, now);
        }
    }

    /**
     * Sends one admitted request to the provider. Its caller must already have placed the
     * request's key in IN_FLIGHT.
     */
    private static void dispatch(
            MinecraftServer server,
            MultiMindWorldData state,
            WarCampaignRecord dispatchedCampaign,
            WarStrategyRequest request,
            WarStrategyFactRules.Assembled assembled,
            WarStrategyDecisionFingerprint fingerprint,
            long intervalTicks,
            long quietMaxTicks
    ) {
        // Ownership is claimed before anything can fail, so every path that ends in resolve finds
        // this campaign instance as owner.
        WarStrategyInFlightOwnershipRules.claim(
                IN_FLIGHT_OWNERS, request.key(), dispatchedCampaign);
        providerActive = true;
        // Captured by value; resolve discards the completion if clearAll or a provider shutdown
        // has advanced the generation since.
        long dispatchGeneration = providerGeneration;
        MindPersonalitySavedData personality = MindPersonalitySavedData.get(server.overworld());
        MindPersonalityProfile profile = personality.profile(request.mindId());
        // The personality revision sent with the prompt; resolve refuses the answer as
        // PERSONALITY_CHANGED if it differs at completion.
        long profileRevision = personality.revision(request.mindId());
        WarDiplomaticContext diplomacy = diplomaticContext(state, request);
        WarPlayerOrderRules.Order order = state.getWarPlayerOrder(
                request.campaignId(), request.mindId(), server.overworld().getGameTime());
        // The alias table of the prepared prompt is kept for remapping the completion.
        WarStrategyCompactProtocol.Prepared compact = WarStrategyCompactProtocol.prepare(
                request,
                assembled.snapshot(),
                diplomacy,
                order);
        String prompt = WarStrategyPrompt.renderCompact(
                compact,
                profile,
                personality.styleTraits(request.mindId()),
                personality.advancedScript(request.mindId()),
                "");
        // Routed as a war-strategy request capped at STRATEGY_MAX_OUTPUT_TOKENS; the remaining
        // three options are zero.
        AIRequestOptions options = new AIRequestOptions(
                AIRequestRoute.WAR_STRATEGY,
                STRATEGY_MAX_OUTPUT_TOKENS,
                0,
                0,
                0);
        // Estimate before the asynchronous request so an exhausted Mind refuses before the
        // provider is asked.
        long estimatedBudgetTokens = Math.max(0L, TokenTelemetry.estimateInputTokens(
                AIStableSystemPrompt.render(), prompt)) + STRATEGY_MAX_OUTPUT_TOKENS;
        // Reserves the estimate against the Mind's hourly request and token limits at the
        // overworld game time.
        WarAiBudgetRules.Decision budget = state.tryAdmitWarAiBudget(
                request.mindId(), server.overworld().getGameTime(), estimatedBudgetTokens,
                warAiMaxRequestsPerMindPerHour(), warAiTokenBudgetPerMindPerHour());
        // A refused budget never reaches the provider. resolve runs synchronously with null
        // admissions, so the in-flight slot is released, the successor is considered, and the
        // reconciled amount is 0.
        if (!budget.allowed()) {
            WarAiUsageTelemetry.recordSuppression(
                    request.mindId(), request.campaignId(), request.trigger(),
                    WarAiUsageTelemetry.RefusalReason.BUDGET_EXHAUSTED);
            resolve(server, state, dispatchedCampaign, request, compact.aliases(),
                    fingerprint, profileRevision, intervalTicks, quietMaxTicks,
                    dispatchGeneration,
                    new WarProviderCompletion(null, null, AIClient.MeasuredResponse.empty()));
            return;
        }
        // The anchors and billed fingerprint are recorded before the asynchronous call, so a
        // second tick cannot send a duplicate while this one is out.
        noteProviderAsk(request.mindId(), server.overworld().getGameTime());
        WarStrategyRuntimeRules.noteAsk(request.campaignId(), request.mindId(),
                request.trigger(), server.overworld().getGameTime());
        WarStrategyRuntimeRules.noteBilledFingerprint(fingerprint);
        // Opens the telemetry admission that recordTerminalOutcome later closes as a completion or
        // a refusal.
        WarAiUsageTelemetry.Admission admission = WarAiUsageTelemetry.recordAdmission(
                request.mindId(), request.campaignId(), request.trigger(),
                TokenTelemetry.estimateInputTokens(AIStableSystemPrompt.render(), prompt));

        // supplyAsync with no executor runs the blocking provider call on the common fork-join
        // pool, off the server thread.
        CompletableFuture
                .supplyAsync(() -> {
                    AIClient.MeasuredResponse measured = AIClient.askMeasured(
                            request.mindId(),
                            prompt,
                            options,
                            measuredEstimate -> WarAiUsageTelemetry.updateAdmissionEstimate(
                                    admission, measuredEstimate));
                    return new WarProviderCompletion(
                            admission, budget.admission(), measured);
                })
                .thenAccept(completion -> server.execute(() ->
                        resolve(server, state, dispatchedCampaign, request, compact.aliases(),
                                fingerprint, profileRevision, intervalTicks, quietMaxTicks,
                                dispatchGeneration, completion)))
                .exceptionally(failure -> {
                    // Any exception in the async stage still settles on the server thread with an
                    // empty response. Both admissions are kept, so the budget reservation and
                    // telemetry are still closed.
                    server.execute(() ->
                            resolve(server, state, dispatchedCampaign, request,
                                    compact.aliases(), fingerprint, profileRevision,
                                    intervalTicks, quietMaxTicks, dispatchGeneration,
                                    new WarProviderCompletion(
                                            admission,
                                            budget.admission(),
                                            AIClient.MeasuredResponse.empty())));
                    // exceptionally needs a value of the future's Void type, so null is returned.
                    return null;
                });
    }

    /**
     * Relation state, truce end and recent major events between the Mind and its opponent; an
     * empty context when the campaign or relation is missing.
     */
    private static WarDiplomaticContext diplomaticContext(
            MultiMindWorldData state, WarStrategyRequest request
    ) {
        WarCampaignRecord campaign = openCampaign(state, request);
        if (campaign == null) {
            return WarDiplomaticContext.none();
        }
        // The opponent is whichever campaign side is not the requesting Mind.
        UUID opponent = request.mindId().equals(campaign.firstMindId())
                ? campaign.secondMindId()
                : campaign.firstMindId();
        MindRelationRecord relation = state.getRelation(
                request.mindId(), opponent);
        if (relation == null) {
            return WarDiplomaticContext.none();
        }
        return new WarDiplomaticContext(
                relation.state(),
                relation.truceUntil(),
                WarDiplomaticContext.recent(relation.majorEvents()));
    }

    /**
     * Linear scan for the campaign whose derived id matches and which has the Mind as one of its
     * sides; null when none does.
     */
    private static WarCampaignRecord campaignById(MultiMindWorldData state, UUID campaignId, UUID mindId) {
        for (WarCampaignRecord campaign : state.getAllWarCampaigns()) {
            if (campaign == null) {
                continue;
            }
            UUID id = WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId());
            if (campaignId.equals(id)
                    && (mindId.equals(campaign.firstMindId()) || mindId.equals(campaign.secondMindId()))) {
                return campaign;
            }
        }
        return null;
    }

    /**
     * Settles one provider attempt on the server thread: budget, telemetry, in-flight release,
     * validation, adoption, effects and the successor.
     */
    private static void resolve(
            MinecraftServer server,
            MultiMindWorldData state,
            WarCampaignRecord dispatchedCampaign,
            WarStrategyRequest request,
            WarStrategyCompactProtocol.AliasTable requestAliases,
            WarStrategyDecisionFingerprint billedFingerprint,
            long profileRevision,
            long intervalTicks,
            long quietMaxTicks,
            long dispatchGeneration,
            WarProviderCompletion completion
    ) {
        // All completion-time checks and records use the tick at which the response was handled,
        // not the dispatch tick.
        long completedTick = server.overworld().getGameTime();
        WarProviderCompletion safeCompletion = completion == null
                ? new WarProviderCompletion(null, null, AIClient.MeasuredResponse.empty())
                : completion;
        AIClient.MeasuredResponse measured = safeCompletion.measured();
        // The budget is reconciled before any discard branch, so every reservation is settled
        // whatever the outcome; a null budget admission reconciles 0 tokens.
        state.reconcileWarAiBudget(safeCompletion.budgetAdmission(),
                reconciledBudgetTokens(safeCompletion.budgetAdmission(), measured));
        // A completion arriving after the provider was disabled or its generation retired is
        // discarded; a queued request for the same Mind is resubmitted when the provider is enabled.
        if (!providerEnabled() || dispatchGeneration != providerGeneration) {
            // Recorded with a null source, which recordTerminalOutcome reports as a non-fallback
            // refusal.
            recordTerminalOutcome(safeCompletion.admission(), measured, null,
                    WarAiUsageTelemetry.RefusalReason.PROVIDER_FAILURE);
            WarStrategyInFlightOwnershipRules.complete(
                    IN_FLIGHT_OWNERS, request.key(), dispatchedCampaign);
            WarStrategySchedulerRules.complete(IN_FLIGHT, request.key());
            // The Mind's queued request is taken out even while the provider is off; it is
            // resubmitted only when the provider is on again, and is otherwise dropped.
            WarStrategyRequest deferred = WarStrategySchedulerRules.takeQueuedForMind(QUEUE, request.mindId());
            if (providerEnabled() && deferred != null) {
                // Restamped at the completion tick and sent through the full gates with a fresh
                // config snapshot, since the original tuning is not carried here.
                submitImmediate(server, state, WarTheaterConfig.snapshot(),
                        new WarStrategyRequest(deferred.campaignId(), deferred.mindId(), deferred.trigger(),
                                completedTick, deferred.targetIds()),
                        completedTick);
            }
            return;
        }
        // A response whose campaign no longer owns the in-flight key is discarded; an already-enqueued
        // successor is claimed only after the in-flight slot clears.
        if (!WarStrategyInFlightOwnershipRules.owns(
                IN_FLIGHT_OWNERS, request.key(), dispatchedCampaign)) {
            recordTerminalOutcome(safeCompletion.admission(), measured, null,
                    WarAiUsageTelemetry.RefusalReason.CAMPAIGN_CHANGED);
            WarStrategyRequest successor =
                    WarStrategySchedulerRules.claimSuccessorAfterClearedSlot(
                            QUEUE, IN_FLIGHT, request.mindId());
            dispatchOrDrop(server, state, dispatchedCampaign, successor, intervalTicks, quietMaxTicks);
            return;
        }
        // In the normal path ownership is released first, then the key is released and the Mind's
        // next queued request is claimed in a single step.
        WarStrategyInFlightOwnershipRules.complete(
                IN_FLIGHT_OWNERS, request.key(), dispatchedCampaign);
        WarStrategyRequest successor =
                WarStrategySchedulerRules.releaseAndClaimSuccessor(
                        QUEUE, IN_FLIGHT, request.key());

        // Looked up again, because the campaign may have ended or been replaced while the provider
        // was answering.
        WarCampaignRecord campaign = openCampaign(state, request);
        MindRelationRecord relation = campaign == null
                ? null
                : state.getRelation(campaign.firstMindId(), campaign.secondMindId());
        // Campaign identity and open-war legality are completion-time gates.
        if (!WarStrategyCampaignContinuityRules.current(
                dispatchedCampaign,
                campaign,
                relation == null ? null : relation.state())) {
            // A changed campaign counts as a failure for backoff even though the provider may have
            // answered; the claimed successor still goes through dispatchOrDrop.
            recordTerminalOutcome(
                    safeCompletion.admission(), measured, null,
                    WarAiUsageTelemetry.RefusalReason.CAMPAIGN_CHANGED);
            noteFailure(request.mindId(), completedTick, intervalTicks, quietMaxTicks);
            dispatchOrDrop(server, state, dispatchedCampaign, successor, intervalTicks, quietMaxTicks);
            return;
        }

        WarTheaterConfig.Tuning tuning = WarTheaterConfig.snapshot();
        // Facts are rebuilt at the completion tick, so the answer is checked against the world as
        // it is now, not as it was prompted.
        WarStrategyFactRules.Assembled fresh = assemble(
                server, state, tuning, campaign, request.mindId(), completedTick);
        if (fresh == null) {
            recordTerminalOutcome(
                    safeCompletion.admission(), measured, null,
                    WarAiUsageTelemetry.RefusalReason.FACTS_UNAVAILABLE);
            noteFailure(request.mindId(), completedTick, intervalTicks, quietMaxTicks);
            dispatchOrDrop(server, state, dispatchedCampaign, successor, intervalTicks, quietMaxTicks);
            return;
        }
        MindPersonalitySavedData personality = MindPersonalitySavedData.get(server.overworld());
        MindPersonalityProfile currentProfile = personality.profile(request.mindId());
        long currentRevision = personality.revision(request.mindId());
        // The profile revision and fingerprint must both match the values captured at dispatch
        // before the answer is even parsed.
        boolean revisionHeld = currentRevision == profileRevision;
        DecisionIdentity freshIdentity = decisionIdentity(
                server, state, request, fresh, completedTick);
        boolean fingerprintHeld = billedFingerprint != null
                && billedFingerprint.equals(freshIdentity.fingerprint());

        // A null proposal leaves the decision rules to choose a fallback or retained plan without
        // the provider's answer.
        WarStrategyPlan proposed = revisionHeld && fingerprintHeld
                ? WarStrategyCompletionProtocol.proposedPlan(
                request, requestAliases, fresh.candidateTargetIds(),
                completedTick, measured.response())
                : null;
        // The role-play bulletin is parsed only when a plan was proposed; otherwise it stays
        // empty.
        String providerBulletin = proposed == null
                ? ""
                : WarStrategyCompletionProtocol.bulletin(
                request, requestAliases, fresh.candidateTargetIds(), measured.response());
        WarStrategyPlan lastAccepted = state.getWarStrategyPlan(request.campaignId(), request.mindId());
        WarStrategyRuntimeRules.Decision decision = WarStrategyRuntimeRules.decide(
                new WarStrategyRuntimeRules.Attempt(
                        request,
                        fresh.snapshot(),
                        proposed,
                        currentProfile,
                        intervalTicks),
                fresh.candidateTargetIds(),
                lastAccepted);
        // Refusal reasons in priority order: if the personality and the facts both changed, the
        // reason is PERSONALITY_CHANGED; a blank answer with both held is PROVIDER_FAILURE. The
        // reason is used only when the decision source is not PROVIDER.
        WarAiUsageTelemetry.RefusalReason refusalReason = !revisionHeld
                ? WarAiUsageTelemetry.RefusalReason.PERSONALITY_CHANGED
                : !fingerprintHeld
                ? WarAiUsageTelemetry.RefusalReason.DECISION_FACTS_CHANGED
                : measured.response().isBlank()
                ? WarAiUsageTelemetry.RefusalReason.PROVIDER_FAILURE
                : WarAiUsageTelemetry.RefusalReason.RESPONSE_REJECTED;
        recordTerminalOutcome(
                safeCompletion.admission(), measured, decision.source(), refusalReason);
        // Only a provider-sourced decision resets backoff; fallback and retained outcomes count as
        // failures.
        if (decision.source() == WarStrategyRuntimeRules.Source.PROVIDER) {
            BACKOFF_BY_MIND.put(request.mindId(), WarAiCadenceRules.afterSuccess(
                    BACKOFF_BY_MIND.get(request.mindId())));
        } else {
            noteFailure(request.mindId(), completedTick, intervalTicks, quietMaxTicks);
        }

        // A retained plan is already stored, so only a new plan is saved and its effects applied.
        if (decision.plan() != null && decision.source() != WarStrategyRuntimeRules.Source.RETAINED) {
            WarStrategyPlan adopted = decision.plan();
            state.putWarStrategyPlan(adopted);
            WarCoreRaidStrategy.accept(server, request, decision);
            // Set once an outcome settles the campaign, so that detachment planning is skipped.
            boolean campaignSettled = false;
            // Calamity runs without changing campaignSettled.
            if (adopted.action() == WarStrategyAction.COMMIT_CALAMITY) {
                WarDeploymentExecutor.executeCalamityStrategy(
                        server, state, campaign, request.mindId(), completedTick);
            }
            if (adopted.action() == WarStrategyAction.ACCEPT_SURRENDER) {
                WarSurrenderOffer offer = state.getWarSurrenderOffer(
                        request.campaignId(), request.mindId(), completedTick);
                // Accepting surrender needs a live offer at the completion tick; without one the
                // plan is stored but no outcome is applied.
                if (offer != null) {
                    campaignSettled = state.applyWarOutcome(WarOutcomeService.acceptOffer(
                            offer, state.getTerritoryNodes(), completedTick), Map.of(), completedTick);
                }
            }
            // A truce outcome is applied only when registering this Mind's truce intent returns
            // true.
            if (adopted.action() == WarStrategyAction.SEEK_TRUCE
                    && state.registerWarTruceIntent(
                    request.campaignId(), request.mindId(), campaign.firstMindId(),
                    campaign.secondMindId(), completedTick)) {
                campaignSettled = state.applyWarOutcome(
                        WarOutcomeService.negotiatedTruce(
                                campaign.firstMindId(), campaign.secondMindId(), completedTick),
                        Map.of(), completedTick);
            }
            // Bulletins are posted only for plans that came from the provider, not for fallbacks.
            if (decision.source() == WarStrategyRuntimeRules.Source.PROVIDER) {
                WarRolePlayBulletinService.onPlanAccepted(
                        server, request.mindId(), adopted, providerBulletin,
                        currentProfile, currentRevision, completedTick);
            }
            // Detachment commitment follows the freshly gated strategy and supply facts.
            WarDetachmentPlanningRules.Result planned = campaignSettled
                    ? new WarDetachmentPlanningRules.Result(
                    WarDetachmentPlanningRules.Outcome.NOT_A_DEPLOYMENT_ACTION, List.of())
                    : WarDetachmentPlanningRules.plan(new WarDetachmentPlanningRules.Request(
                    request.campaignId(),
                    request.mindId(),
                    adopted,
                    fresh.candidateTargetIds(),
                    fresh.snapshot().suppliedNodeIds(),
                    fresh.snapshot().legalActions(),
                    completedTick));
            // Only a PLANNED outcome stores detachments.
            if (planned.outcome() == WarDetachmentPlanningRules.Outcome.PLANNED) {
                for (WarDetachmentRecord detachment : planned.detachments()) {
                    state.putWarDetachment(detachment);
                }
            }
        }
        // Re-arm the cadence only while the dispatched campaign is still the open one.
        if (openCampaign(state, request) == dispatchedCampaign) {
            WarStrategyRuntimeRules.noteAsk(
                    request.campaignId(), request.mindId(),
                    request.trigger(), completedTick);
        }
        // Every path through resolve ends by offering the claimed successor, which may be null, to
        // dispatchOrDrop.
        dispatchOrDrop(server, state, dispatchedCampaign, successor, intervalTicks, quietMaxTicks);
    }

    /**
     * Closes the telemetry admission: a provider-sourced decision records a completion, and any
     * other source, null included, records a refusal flagged as fallback only for FALLBACK.
     */
    private static void recordTerminalOutcome(
            WarAiUsageTelemetry.Admission admission,
            AIClient.MeasuredResponse measured,
            WarStrategyRuntimeRules.Source source,
            WarAiUsageTelemetry.RefusalReason refusalReason) {
        // A null measured response is logged with unknown usage.
        AIUsageLogger.UsageSnapshot usage = measured == null
                ? AIUsageLogger.UsageSnapshot.unknown()
                : measured.usage();
        if (source == WarStrategyRuntimeRules.Source.PROVIDER) {
            WarAiUsageTelemetry.recordCompletion(admission, usage);
            return;
        }
        WarAiUsageTelemetry.recordRefusal(
                admission,
                usage,
                refusalReason,
                source == WarStrategyRuntimeRules.Source.FALLBACK);
    }

    private static long reconciledBudgetTokens(
            WarAiBudgetRules.Admission admission,
            AIClient.MeasuredResponse measured) {
        // A null admission means nothing was reserved, so nothing is reconciled.
        if (admission == null) {
            return 0L;
        }
        AIUsageLogger.UsageSnapshot usage = measured == null
                ? AIUsageLogger.UsageSnapshot.unknown()
                : measured.usage();
        // A negative usage count falls back to the admission's estimated tokens.
        if (usage.promptTokens() < 0L || usage.completionTokens() < 0L) {
            return admission.estimatedTokens();
        }
        long prompt = Math.max(0L, usage.promptTokens());
        long completion = Math.max(0L, usage.completionTokens());
        // Prompt plus completion with saturation: 1,500 and 200 give 1,700.
        return prompt > Long.MAX_VALUE - completion ? Long.MAX_VALUE : prompt + completion;
    }

    /**
     * Defaults to 12 requests per Mind per hour while the config entry is null.
     */
    private static int warAiMaxRequestsPerMindPerHour() {
        return HiveConfig.WAR_AI_MAX_REQUESTS_PER_MIND_PER_HOUR == null
                ? 12
                : HiveConfig.WAR_AI_MAX_REQUESTS_PER_MIND_PER_HOUR.get();
    }

    /**
     * Defaults to 24,000 tokens per Mind per hour while the config entry is null.
     */
    private static long warAiTokenBudgetPerMindPerHour() {
        return HiveConfig.WAR_AI_TOKEN_BUDGET_PER_MIND_PER_HOUR == null
                ? 24_000L
                : HiveConfig.WAR_AI_TOKEN_BUDGET_PER_MIND_PER_HOUR.get();
    }

    /** Move the new owner from queue to in-flight only when its current gates permit spending. */
    private static void dispatchOrDrop(
            MinecraftServer server,
            MultiMindWorldData state,
            WarCampaignRecord dispatchedCampaign,
            WarStrategyRequest successor,
            long intervalTicks,
            long quietMaxTicks) {
        // No successor means the Mind has nothing queued.
        if (successor == null) {
            return;
        }
        // The successor is judged at the current game time, not at its own queued tick.
        long now = server.overworld().getGameTime();
        WarCampaignRecord campaign = openCampaign(state, successor);
        MindRelationRecord relation = campaign == null
                ? null
                : state.getRelation(campaign.firstMindId(), campaign.secondMindId());
        // Same epoch means the successor's campaign id matches the id derived from the dispatched
        // campaign's two minds.
        boolean sameWarEpoch = dispatchedCampaign != null
                && successor.campaignId().equals(WarStrategyFactRules.campaignIdFor(
                dispatchedCampaign.firstMindId(), dispatchedCampaign.secondMindId()));
        boolean current = sameWarEpoch
                ? WarStrategyCampaignContinuityRules.current(
                dispatchedCampaign,
                campaign,
                relation == null ? null : relation.state())
                // A successor for another campaign still requires an open declared conflict.
                : campaign != null && relation != null
                && relation.state() == MindRelationState.CONFLICT;
        // A successor that fails the war check releases its in-flight key and is dropped, not
        // deferred.
        if (!current) {
            WarStrategySchedulerRules.complete(IN_FLIGHT, successor.key());
            return;
        }
        WarStrategyPlan lastAccepted = state.getWarStrategyPlan(successor.campaignId(), successor.mindId());
        long notBeforeTick = earliestAdmissionTick(successor, lastAccepted, now, intervalTicks);
        // Cadence eligibility, decision due, billing and provider state together choose DISPATCH,
        // DEFER or a drop.
        boolean cadenceEligible = WarAiCadenceRules.eligible(
                BACKOFF_BY_MIND.get(successor.mindId()), now, successor.trigger());
        boolean due = WarStrategyRuntimeRules.isDue(
                lastAccepted, successor.campaignId(), successor.mindId(),
                now, intervalTicks, successor.trigger());
        boolean billingAllowed = billingAllowedAt(
                successor.mindId(), now, intervalTicks, successor.trigger());
        WarAiCadenceRules.SuccessorAction action = WarAiCadenceRules.successorAction(
                providerEnabled(), cadenceEligible,
                due, billingAllowed, successor.trigger());
        // Every non-dispatch action releases the key; only DEFER puts the request back as pending.
        if (action != WarAiCadenceRules.SuccessorAction.DISPATCH) {
            WarStrategySchedulerRules.complete(IN_FLIGHT, successor.key());
            if (action == WarAiCadenceRules.SuccessorAction.DEFER) {
                deferUntilAdmissible(successor, notBeforeTick);
            }
            return;
        }
        WarTheaterConfig.Tuning tuning = WarTheaterConfig.snapshot();
        // Facts are assembled against the current open campaign record rather than the dispatched
        // one.
        WarStrategyFactRules.Assembled assembled = assemble(
                server, state, tuning, campaign, successor.mindId(), server.overworld().getGameTime());
        if (assembled == null) {
            WarStrategySchedulerRules.complete(IN_FLIGHT, successor.key());
            return;
        }
        // Restamped with the current tick and candidate targets, as submitImmediate does.
        WarStrategyRequest freshSuccessor = WarAiCadenceRules.refreshFacts(
                successor, now, assembled.candidateTargetIds());
        DecisionIdentity identity = decisionIdentity(
                server, state, freshSuccessor, assembled, now);
        // Unchanged facts re-arm the cadence and free the slot without billing.
        if (reuseUnchanged(freshSuccessor, identity, lastAccepted, now, intervalTicks, quietMaxTicks)) {
            WarStrategySchedulerRules.complete(IN_FLIGHT, successor.key());
            return;
        }
        // Billing is checked again just before spending; a refusal frees the slot and defers.
        billingAllowed = mayBill(
                freshSuccessor.mindId(), now, intervalTicks, freshSuccessor.trigger());
        if (!billingAllowed) {
            WarStrategySchedulerRules.complete(IN_FLIGHT, successor.key());
            deferUntilAdmissible(freshSuccessor,
                    earliestAdmissionTick(freshSuccessor, lastAccepted, now, intervalTicks));
            return;
        }
        // The successor already holds the in-flight slot from the claim, so it goes straight to
        // dispatch. Unlike in submitImmediate, the billing anchor is set here before budget
        // admission, and dispatch sets it again.
        noteProviderAsk(freshSuccessor.mindId(), now);
        dispatch(server, state, campaign, freshSuccessor, assembled, identity.fingerprint(),
                intervalTicks, quietMaxTicks);
    }

    /**
     * Submission and completion both use this one function, so their fingerprints are built from
     * the same inputs: facts, player order, personality revision and diplomacy.
     */
    private static DecisionIdentity decisionIdentity(
            MinecraftServer server,
            MultiMindWorldData state,
            WarStrategyRequest request,
            WarStrategyFactRules.Assembled assembled,
            long now
    ) {
        WarPlayerOrderRules.Order order = state.getWarPlayerOrder(
                request.campaignId(), request.mindId(), now);
        long personalityRevision = MindPersonalitySavedData.get(server.overworld())
                .revision(request.mindId());
        WarStrategyDecisionFingerprint fingerprint = WarStrategyDecisionFingerprint.create(
                assembled,
                order,
                personalityRevision,
                diplomaticContext(state, request));
        // Legality is the campaign, the Mind, the legal actions and the candidate targets, used to
        // judge whether a retained plan still fits.
        WarStrategySnapshotContext legality = new WarStrategySnapshotContext(
                request.campaignId(),
                request.mindId(),
                assembled.snapshot().legalActions(),
                assembled.candidateTargetIds());
        return new DecisionIdentity(fingerprint, legality);
    }

    /**
     * Returns true, after recording an UNCHANGED suppression, re-arming the cadence and updating
     * quiet backoff, when the retained plan can be reused.
     */
    private static boolean reuseUnchanged(
            WarStrategyRequest request,
            DecisionIdentity identity,
            WarStrategyPlan retainedPlan,
            long now,
            long intervalTicks,
            long quietMaxTicks
    ) {
        if (request != null
                && identity != null
                && WarStrategyRuntimeRules.shouldReuse(
                identity.fingerprint(),
                retainedPlan,
                identity.currentLegality())) {
            WarAiUsageTelemetry.recordSuppression(
                    request.mindId(), request.campaignId(), request.trigger(),
                    WarAiUsageTelemetry.RefusalReason.UNCHANGED);
            // Re-arm the cadence without consulting the provider.
            WarStrategyRuntimeRules.noteAsk(
                    request.campaignId(), request.mindId(), request.trigger(), now);
            // Quiet backoff grows from the interval up to quietMaxTicks while the facts stay
            // unchanged.
            BACKOFF_BY_MIND.put(request.mindId(), WarAiCadenceRules.afterUnchanged(
                    BACKOFF_BY_MIND.get(request.mindId()), now, intervalTicks, quietMaxTicks));
            return true;
        }
        return false;
    }

    /**
     * Advances the Mind's failure backoff between the interval and quietMaxTicks; a null Mind is
     * ignored.
     */
    private static void noteFailure(
            UUID mindId, long now, long intervalTicks, long quietMaxTicks
    ) {
        if (mindId == null) {
            return;
        }
        BACKOFF_BY_MIND.put(mindId, WarAiCadenceRules.afterFailure(
                BACKOFF_BY_MIND.get(mindId), now, intervalTicks, quietMaxTicks));
    }

    /**
     * Builds the fact snapshot for one Mind in one campaign at a given tick; returns null when the
     * fact rules produce nothing.
     */
    private static WarStrategyFactRules.Assembled assemble(
            MinecraftServer server,
            MultiMindWorldData state,
            WarTheaterConfig.Tuning tuning,
            WarCampaignRecord campaign,
            UUID mindId,
            long now
    ) {
        UUID campaignId = WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId());
        WarStrategyPlan stored = state.getWarStrategyPlan(campaignId, mindId);
        // Starts from the stored plan's action as the cached action.
        WarStrategyAction cachedPlanAction = stored == null ? null : stored.action();
        WarPlayerOrderRules.Order order = state.getWarPlayerOrder(campaignId, mindId, now);
        WarStrategyAction forbiddenAction = null;
        // An active player order can mandate an action that replaces the cached one, and can
        // forbid another.
        if (order != null) {
            WarStrategyAction mandated = WarPlayerOrderRules.strategyAction(order.action());
            if (mandated != null) {
                cachedPlanAction = mandated;
            }
            forbiddenAction = WarPlayerOrderRules.forbiddenStrategyAction(order.action());
        }
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MindRelationRecord relation = state.getRelation(campaign.firstMindId(), campaign.secondMindId());
        // Calamity, surrender, truce and last-stand availability are gated together before they
        // enter the facts.
        boolean calamityAvailable = WarDeploymentExecutor.calamityAvailable(
                server, state, campaign, mindId, now);
        WarSurrenderOffer surrenderOffer = state.getWarSurrenderOffer(campaignId, mindId, now);
        WarStrategyTriggerRules.GatedFacts gated = WarStrategyTriggerRules.gated(
                hive.isNativeRecoveryActive(mindId),
                calamityAvailable,
                surrenderOffer != null,
                relation == null ? null : relation.state(),
                relation == null ? 0L : relation.truceUntil(),
                now,
                campaign.exhaustion(mindId),
                WarOutcomeRules.EXHAUSTION_SURRENDER_THRESHOLD);
        // The fact rules take the gated flags, supply reach, fronts, observations and personality;
        // an empty result becomes null.
        return WarStrategyFactRules.assemble(new WarStrategyFactRules.Facts(
                        campaign,
                        mindId,
                        campaign.exhaustion(mindId),
                        suppliedNodeIdsFor(
                                state.getTerritoryNodes(), mindId, tuning.supplyLinkDistance()),
                        state.getWarFronts(),
                        state.getWarObservations(),
                        hive.getMindInfectionPoints(mindId),
                        WarTuning.fromConfig(),
                        MindPersonalitySavedData.get(server.overworld()).profile(mindId),
                        cachedPlanAction,
                        forbiddenAction,
                        gated.recoveryDefended(),
                        gated.calamityAvailable(),
                        gated.truceLegal(),
                        gated.surrenderLegal(),
                        gated.lastStandLegal(),
                        now,
                        OBSERVATION_FRESHNESS_TICKS),
                // Whether the autonomous core-raid option may be offered against the opponent.
                WarCoreRaidService.canOfferAutonomous(
                server, mindId,
                // The opponent is the campaign's other side.
                mindId.equals(campaign.firstMindId())
                        ? campaign.secondMindId() : campaign.firstMindId(), now))
                .orElse(null);
    }

    /**
     * Supply-reachable node ids for one mind, unioned over every dimension holding one of its active
     * nodes and returned in sorted order.
     */
    static List<UUID> suppliedNodeIdsFor(List<TerritoryNodeRecord> territoryNodes, UUID mindId, int supplyLinkDistance) {
        // Null or empty input gives an empty immutable list.
        if (territoryNodes == null || territoryNodes.isEmpty() || mindId == null) {
            return List.of();
        }
        // Used as an ordered set: distinct non-blank dimensions of the Mind's active nodes, added
        // in sorted order.
        LinkedHashMap<String, Boolean> dimensions = new LinkedHashMap<>();
        territoryNodes.stream()
                .filter(node -> node != null && node.active() && mindId.equals(node.ownerMindId()))
                .map(TerritoryNodeRecord::dimension)
                .filter(dimensionName -> dimensionName != null && !dimensionName.isBlank())
                .sorted()
                .forEach(dimensionName -> dimensions.putIfAbsent(dimensionName, Boolean.TRUE));
        // A hash set, so a node reached from more than one dimension is counted once.
        Set<UUID> supplied = new HashSet<>();
        for (String dimension : dimensions.keySet()) {
            // The link predicate accepts every pair, so only supplyLinkDistance limits reach.
            supplied.addAll(WarSupplyGraph.suppliedNodeIds(
                    territoryNodes, mindId, dimension, supplyLinkDistance, (from, to) -> true));
        }
        // Sorted by UUID natural order, so the result does not depend on hash-set order.
        List<UUID> ordered = new ArrayList<>(supplied);
        ordered.sort(Comparator.naturalOrder());
        // Returned as an immutable copy.
        return List.copyOf(ordered);
    }

    /**
     * Returns the live campaign record with the request's derived id that has the requesting Mind
     * as a side, or null; resolve compares this instance by reference.
     */
    private static WarCampaignRecord openCampaign(MultiMindWorldData state, WarStrategyRequest request) {
        for (WarCampaignRecord campaign : state.getAllWarCampaigns()) {
            if (campaign == null) {
                continue;
            }
            UUID campaignId = WarStrategyFactRules.campaignIdFor(
                    campaign.firstMindId(), campaign.secondMindId());
            if (campaignId.equals(request.campaignId())
                    && (request.mindId().equals(campaign.firstMindId())
                    || request.mindId().equals(campaign.secondMindId()))) {
                return campaign;
            }
        }
        return null;
    }

    /**
     * Non-null campaigns sorted by derived campaign id, giving a stable scan order.
     */
    private static List<WarCampaignRecord> orderedCampaigns(MultiMindWorldData state) {
        List<WarCampaignRecord> campaigns = new ArrayList<>();
        for (WarCampaignRecord campaign : state.getAllWarCampaigns()) {
            if (campaign != null) {
                campaigns.add(campaign);
            }
        }
        campaigns.sort(Comparator.comparing(orderedCampaign -> WarStrategyFactRules.campaignIdFor(
                orderedCampaign.firstMindId(), orderedCampaign.secondMindId())));
        return campaigns;
    }

    /**
     * The two side ids in natural order; List.of rejects nulls, so both ids must be present.
     */
    private static List<UUID> orderedMinds(WarCampaignRecord campaign) {
        UUID[] minds = new UUID[] {campaign.firstMindId(), campaign.secondMindId()};
        Arrays.sort(minds, Comparator.naturalOrder());
        return List.of(minds);
    }

}
