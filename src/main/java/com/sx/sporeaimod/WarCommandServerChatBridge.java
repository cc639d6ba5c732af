/*
 * Catches chat lines that are war or dispatch commands and turns them into game actions, then lets
 * the line still appear in chat. Each message is tested in a fixed order: manual dispatch rules
 * first, then order intents (core raids and other player orders), then the war declaration
 * transaction handled by WarCommandCoordinator. A handled event is cancelled at HIGHEST priority,
 * so normal listeners that skip cancelled events never see it. It is also recorded in INTERCEPTED,
 * and the LOWEST-priority listener later un-cancels it so the line is still broadcast. The pending
 * declaration store is shared with the declaration service and is reset when the server starts.
 */
package com.sx.sporeaimod;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class WarCommandServerChatBridge {
    /**
     * Sent as the last argument to WarCommandCoordinator.handleTransaction on every declaration
     * attempt.
     */
    private static final int ROUTING_MAX_TOKENS = 768;
    /**
     * The same store instance is handed to DECLARATIONS below, so clearing or invalidating it here
     * changes what the service sees.
     */
    private static final PendingWarDeclarationStore PENDING = new PendingWarDeclarationStore();
    private static final WarDeclarationService DECLARATIONS = new WarDeclarationService(PENDING);
    /**
     * Matches by object identity rather than equals, so only the exact event instances cancelled
     * here are restored later. It is synchronized because the set is static and shared by every
     * listener call.
     */
    private static final Set<ServerChatEvent> INTERCEPTED =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    private WarCommandServerChatBridge() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Clears both stores at startup so pending declarations and stray intercepted events from
        // an earlier server run in the same process do not carry over.
        PENDING.clear();
        INTERCEPTED.clear();
    }

    public static void invalidatePendingForMind(UUID mindId) {
        PENDING.invalidateMind(mindId);
    }

    public static void clearPendingDeclarations() {
        PENDING.clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerChat(ServerChatEvent event) {
        // An event another listener has already cancelled is left alone. Since it is never added
        // to INTERCEPTED, restoreVanillaChat also leaves it cancelled.
        if (event == null || event.isCanceled()) {
            return;
        }
        final ServerPlayer player = event.getPlayer();
        // getString flattens the chat component to plain text, which is what all the rule parsers
        // below receive.
        final String message = event.getMessage().getString();
        if (message == null || message.isBlank()) {
            return;
        }

        // Manual dispatch is checked before order intents and declarations, so a message matching
        // several rule sets is handled only as a manual dispatch.
        final ManualDispatchChatRules.Result manualDispatch =
                ManualDispatchChatRules.parse(message);
        if (manualDispatch.kind() != ManualDispatchChatRules.Kind.NONE) {
            ManualDispatchCommands.handleChat(player, manualDispatch);
            // The event is recorded before it is cancelled. Without this entry the LOWEST listener
            // would not un-cancel it and the line would vanish from chat.
            INTERCEPTED.add(event);
            event.setCanceled(true);
            return;
        }


        // The context is built once and reused by the order, core raid and declaration paths.
        final WarCommandCoordinator.Context context = WarCommandServerGateway.context(player);
        final WarCommandIntentRules.OrderIntent orderIntent = WarCommandIntentRules.orderIntent(message);
        // A null intent means the message is not a player order, so it falls through to the
        // declaration transaction.
        if (orderIntent != null) {
            if (orderIntent.action() == com.sx.sporeaimod.WarPlayerAction.CORE_RAID
                    || orderIntent.action() == com.sx.sporeaimod.WarPlayerAction.CANCEL_CORE_RAID) {
                handleCoreRaid(player, context, orderIntent);
            } else {
                handlePlayerOrder(player, context, orderIntent);
            }
            INTERCEPTED.add(event);
            event.setCanceled(true);
            return;
        }

        final WarCommandCoordinator.Result result = WarCommandCoordinator.handleTransaction(
                context,
                message,
                player.serverLevel().getGameTime(),
                DECLARATIONS,
                (sourceMindId, targetMindId) -> WarCommandServerGateway.declareTransaction(
                        player, sourceMindId, targetMindId),
                ROUTING_MAX_TOKENS);
        // Messages the coordinator does not handle are left uncancelled and untracked, so chat
        // proceeds normally.
        if (!result.handled()) {
            return;
        }

        INTERCEPTED.add(event);
        event.setCanceled(true);

        // With no actor there is no source Mind, and no relation event is queued even when a fact
        // exists.
        final UUID sourceMindId = context.actor() == null ? null : context.actor().sourceMindId();
        final String groundedFact = WarCommandServerGateway.groundedDialogueFact(player, context, result);
        if (sourceMindId != null && groundedFact != null && !groundedFact.isBlank()) {
            HivemindAIController.enqueueMindRelationEvent(player, sourceMindId, groundedFact);
        }
    }

    // Un-cancels events intercepted above so the chat line is still broadcast.
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void restoreVanillaChat(ServerChatEvent event) {
        // remove returns true only for events this class cancelled, and removing them also stops
        // the set from growing across messages.
        if (event != null && INTERCEPTED.remove(event)) {
            event.setCanceled(false);
        }
    }

    /**
     * Checks run in this order: the connected source Mind must exist, be live and not archived.
     * The player must be an operator or the Mind's favored player. Cancellation exits early.
     * Otherwise the targets are filtered, the coordinates parsed, the target resolved and the raid
     * requested.
     */
    private static void handleCoreRaid(
            ServerPlayer player,
            WarCommandCoordinator.Context context,
            WarCommandIntentRules.OrderIntent intent) {
        final WarDeclarationService.Actor actor = context.actor();
        if (actor == null || actor.sourceMindId() == null || !actor.sourceLive() || actor.sourceArchived()) {
            player.sendSystemMessage(Component.translatableWithFallback(
                    "spore_ai.core_raid.no_source",
                    "Connect to an available Mind before requesting a core raid."));
            return;
        }
        // An operator passes without being the favored player.
        if (!actor.operator() && !player.getUUID().equals(actor.favoredPlayerId())) {
            player.sendSystemMessage(Component.translatableWithFallback(
                    "spore_ai.core_raid.unauthorized",
                    "Only this Mind's favored player or an operator can request a core raid."));
            return;
        }
        if (intent.action() == com.sx.sporeaimod.WarPlayerAction.CANCEL_CORE_RAID) {
            // cancelOwn returns a count, and anything above zero is reported as a successful
            // cancellation.
            final boolean cancelled = WarCoreRaidService.cancelOwn(player) > 0;
            player.sendSystemMessage(Component.translatableWithFallback(
                    cancelled
                            ? "spore_ai.core_raid.cancelled"
                            : "spore_ai.core_raid.no_task",
                    cancelled
                            ? "Your connected Mind's core raid has been cancelled."
                            : "Your connected Mind has no core raid to cancel."));
            return;
        }

        final MultiMindWorldData state = MultiMindWorldData.get(player.server.overworld());
        final UUID source = actor.sourceMindId();
        // Keeps the source Mind itself plus any Mind that has a war campaign with it and is in
        // conflict with it. For example, with candidates A (the source), B (campaign and conflict)
        // and C (campaign only), only A and B reach the resolver.
        final List<WarTargetResolver.Candidate> candidates =
                context.candidates().stream()
                        .filter(candidate -> source.equals(candidate.mindId())
                                || (state.getWarCampaign(source, candidate.mindId()) != null
                                && WarCoreRaidService.conflict(state, source, candidate.mindId())))
                        .toList();
        // The resolver is given the query as returned by the coordinate parser, not the raw intent
        // query.
        final WarCoreRaidCoordinates.Result coordinates =
                WarCoreRaidCoordinates.parse(intent.targetQuery());
        if (!coordinates.valid()) {
            player.sendSystemMessage(Component.translatableWithFallback(
                    "spore_ai.core_raid.coordinates_invalid",
                    "Use three absolute integer coordinates: core raid <Mind> coordinates: X Y Z."));
            return;
        }
        final WarTargetResolver.Result target = WarTargetResolver.resolve(
                source, coordinates.targetQuery(), candidates);
        // Any status other than UNIQUE or AMBIGUOUS is reported as an unknown target.
        if (target.status() != WarTargetResolver.Status.UNIQUE) {
            final boolean ambiguous = target.status() == WarTargetResolver.Status.AMBIGUOUS;
            player.sendSystemMessage(Component.translatableWithFallback(
                    ambiguous
                            ? "spore_ai.core_raid.ambiguous"
                            : "spore_ai.core_raid.unknown",
                    ambiguous
                            ? "Several enemy Minds match. Specify the short identifier shown in the Mind selector."
                            : "No matching enemy Mind is available for this raid."));
            return;
        }
        // Rejections are turned into player text by WarDispatchFeedback, while success gets a
        // message built from the Mind names.
        final WarDispatchResult result = WarCoreRaidService.requestDetailed(
                player, target.targetMindId(), coordinates.point());
        if (result.accepted()) {
            final HiveWorldData hive = HiveWorldData.get(player.server.overworld());
            player.sendSystemMessage(Component.translatableWithFallback(
                    "spore_ai.core_raid.started",
                    "%s: Reconnaissance of %s has started.",
                    hive.getMindName(source),
                    hive.getMindName(target.targetMindId())));
        } else {
            player.sendSystemMessage(WarDispatchFeedback.message(result));
        }
    }


    /**
     * Returns silently when no source Mind is connected. Authority (favored player, operator,
     * live, archived) is not checked here but passed to WarPlayerOrderService inside the Authority
     * record.
     */
    private static void handlePlayerOrder(
            ServerPlayer player,
            WarCommandCoordinator.Context context,
            WarCommandIntentRules.OrderIntent intent) {
        final WarDeclarationService.Actor actor = context.actor();
        if (actor == null || actor.sourceMindId() == null) {
            return;
        }

        final UUID sourceMindId = actor.sourceMindId();
        // Not final, because PRIORITIZE_CORE replaces it below with the campaign against the
        // target node's owner.
        UUID campaignId = WarCommandServerGateway.activeCampaignId(player, sourceMindId);
        final List<TerritoryNodeRecord> nodeCandidates =
                WarCommandServerGateway.orderNodeCandidates(player, sourceMindId);
        final WarPlayerOrderRules.Authority authority = new WarPlayerOrderRules.Authority(
                sourceMindId,
                actor.favoredPlayerId(),
                actor.operator(),
                actor.sourceLive(),
                actor.sourceArchived());
        final long now = player.serverLevel().getGameTime();
        final MultiMindWorldData state =
                MultiMindWorldData.get(player.serverLevel().getServer().overworld());
        final WarPlayerOrderRules.Result result;
        if (intent.action().requiresTarget()) {
            final WarPlayerOrderTargetResolver.Resolution target = intent.action()
                    == com.sx.sporeaimod.WarPlayerAction.PRIORITIZE_CORE
                    ? WarPlayerOrderTargetResolver.resolveCore(
                    sourceMindId, intent.targetQuery(), nodeCandidates, context.candidates())
                    : WarPlayerOrderTargetResolver.resolve(intent.targetQuery(), nodeCandidates);
            // Clarification and unknown-target results are built here without calling
            // WarPlayerOrderService, so no order state changes and notifyPlayerOrder is skipped.
            if (target.status() == WarPlayerOrderTargetResolver.Status.NEEDS_CLARIFICATION) {
                result = new WarPlayerOrderRules.Result(
                        WarPlayerOrderRules.Outcome.NEEDS_CLARIFICATION, null);
            } else if (target.status() == WarPlayerOrderTargetResolver.Status.UNKNOWN_TARGET) {
                result = new WarPlayerOrderRules.Result(
                        WarPlayerOrderRules.Outcome.UNKNOWN_TARGET, null);
            } else {
                if (intent.action() == com.sx.sporeaimod.WarPlayerAction.PRIORITIZE_CORE) {
                    // Depends on the resolver returning an id that is present in nodeCandidates,
                    // because orElseThrow throws if no node matches.
                    final TerritoryNodeRecord targetNode = nodeCandidates.stream()
                            .filter(node -> target.targetId().equals(node.nodeId()))
                            .findFirst()
                            .orElseThrow();
                    // For core targets the campaign is derived from the source Mind and the node
                    // owner, not taken from the active campaign.
                    campaignId = WarStrategyFactRules.campaignIdFor(
                            sourceMindId, targetNode.ownerMindId());
                }
                result = WarPlayerOrderService.accept(
                        state,
                        intent.action(),
                        campaignId,
                        sourceMindId,
                        player.getUUID(),
                        target.targetId(),
                        WarPlayerOrderTargetResolver.candidateIds(nodeCandidates),
                        authority,
                        now);
            }
        } else {
            // Actions that need no target get a null target id and an empty candidate list.
            result = WarPlayerOrderService.accept(
                    state,
                    intent.action(),
                    campaignId,
                    sourceMindId,
                    player.getUUID(),
                    null,
                    List.of(),
                    authority,
                    now);
        }
        // The strategy layer is notified only for accepted orders, and it receives the possibly
        // replaced campaignId.
        if (result.outcome() == WarPlayerOrderRules.Outcome.ACCEPTED) {
            WarStrategyService.notifyPlayerOrder(
                    player.serverLevel().getServer(),
                    state,
                    WarTheaterConfig.snapshot(),
                    campaignId,
                    sourceMindId,
                    now);
        }

        // A fact is built for every outcome, including rejections, and is queued only when it is
        // non-blank.
        final String groundedFact = WarCommandServerGateway.groundedOrderFact(
                player, context, result);
        if (groundedFact != null && !groundedFact.isBlank()) {
            HivemindAIController.enqueueMindRelationEvent(player, sourceMindId, groundedFact);
        }
    }

}
