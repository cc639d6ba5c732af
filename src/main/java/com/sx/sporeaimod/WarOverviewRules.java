package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Pure, deterministic WAR Overview view-model and sanitizer.
 *  <p>Builds the at-a-glance war state for a mind: relation, overall phase,
 *  fronts, supply state, known nodes, current strategy, last refusal,
 *  outcome state, recent outcomes and the commands that are available now.
 *  <ul>
 *  <li><b>Pure functions</b> over already-loaded plain data, no store
 *      mutation, no RNG.</li>
 *  <li><b>Deterministic</b>: node and front id lists are de-duplicated and
 *      sorted by the natural {@link UUID} ordering before they leave the
 *      builder.</li>
 *  <li><b>Translatable</b>: {@link #displayLines} returns fixed translation
 *      keys with enum-label or literal args only.</li>
 *  <li><b>Sanitized</b>: command availability goes through the
 *      {@link WarPlayerOrderRules#submit} preflight, and opponent nodes are
 *      only listed when {@link WarPlayerOrderRules#nodeVisibleToMind} allows
 *      it.</li>
 *  </ul> */
public final class WarOverviewRules {
    /** Cap for the rendered "recent outcomes" list. */
    public static final int MAX_RECENT_OUTCOMES = 12;

    private WarOverviewRules() {}

    /** How the viewer's own strength compares to the rival's. */
    public enum Advantage {
        CONTESTED,
        ADVANTAGED,
        DISADVANTAGED
    }

    /** The campaign's coarse outcome-track state. */
    public enum OutcomeState {
        NONE,
        RECOVERY,
        SURRENDER_OFFERED,
        TRUCE,
        STALEMATE
    }

    /** Server-derived raw facts the builder needs, as plain data. The shorter
     *  constructors default to no active fronts and, where not given, no legal
     *  commands and a live, non-archived source. */
    public record Facts(
            UUID campaignId,
            UUID mindId,
            UUID opponentMindId,
            MindRelationState relationState,
            WarPhase phase,
            List<UUID> knownNodeIds,
            List<UUID> suppliedNodeIds,
            List<UUID> activeFrontIds,
            boolean opponentObserved,
            Advantage advantage,
            WarStrategyAction currentStrategy,
            WarStrategyValidationResult.RejectionReason lastRefusal,
            OutcomeState outcomeState,
            List<String> recentOutcomes,
            List<WarPlayerAction> commandsLegal,
            boolean sourceLive,
            boolean sourceArchived) {
        /** Delegates with {@code activeFrontIds = List.of()}. */
        public Facts(UUID campaignId, UUID mindId, UUID opponentMindId, MindRelationState relationState,
                WarPhase phase, List<UUID> knownNodeIds, List<UUID> suppliedNodeIds,
                boolean opponentObserved, Advantage advantage, WarStrategyAction currentStrategy,
                WarStrategyValidationResult.RejectionReason lastRefusal, OutcomeState outcomeState,
                List<String> recentOutcomes, List<WarPlayerAction> commandsLegal,
                boolean sourceLive, boolean sourceArchived) {
            this(campaignId, mindId, opponentMindId, relationState, phase, knownNodeIds, suppliedNodeIds, List.of(),
                    opponentObserved, advantage, currentStrategy, lastRefusal, outcomeState, recentOutcomes,
                    commandsLegal, sourceLive, sourceArchived);
        }

        /** Delegates with {@code activeFrontIds = List.of()},
         *  {@code commandsLegal = List.of()}, {@code sourceLive = true} and
         *  {@code sourceArchived = false}. */
        public Facts(UUID campaignId, UUID mindId, UUID opponentMindId, MindRelationState relationState,
                WarPhase phase, List<UUID> knownNodeIds, List<UUID> suppliedNodeIds,
                boolean opponentObserved, Advantage advantage, WarStrategyAction currentStrategy,
                WarStrategyValidationResult.RejectionReason lastRefusal, OutcomeState outcomeState,
                List<String> recentOutcomes) {
            this(campaignId, mindId, opponentMindId, relationState, phase, knownNodeIds, suppliedNodeIds, List.of(),
                    opponentObserved, advantage, currentStrategy, lastRefusal, outcomeState, recentOutcomes,
                    List.of(), true, false);
        }

        /** Delegates with {@code activeFrontIds = List.of()},
         *  {@code sourceLive = true} and {@code sourceArchived = false};
         *  withSourceLive overrides both. */
        public Facts(UUID campaignId, UUID mindId, UUID opponentMindId, MindRelationState relationState,
                WarPhase phase, List<UUID> knownNodeIds, List<UUID> suppliedNodeIds,
                boolean opponentObserved, Advantage advantage, WarStrategyAction currentStrategy,
                WarStrategyValidationResult.RejectionReason lastRefusal, OutcomeState outcomeState,
                List<String> recentOutcomes, List<WarPlayerAction> commandsLegal) {
            this(campaignId, mindId, opponentMindId, relationState, phase, knownNodeIds, suppliedNodeIds, List.of(),
                    opponentObserved, advantage, currentStrategy, lastRefusal, outcomeState, recentOutcomes,
                    commandsLegal, true, false);
        }

        /** Returns a new {@link Facts} with {@link #sourceLive()} and
         *  {@link #sourceArchived()} replaced. */
        public Facts withSourceLive(boolean live, boolean archived) {
            return new Facts(campaignId, mindId, opponentMindId, relationState, phase, knownNodeIds,
                    suppliedNodeIds, activeFrontIds, opponentObserved, advantage, currentStrategy,
                    lastRefusal, outcomeState, recentOutcomes, commandsLegal, live, archived);
        }

        /** Returns a new {@link Facts} with {@link #activeFrontIds()} replaced. */
        public Facts withActiveFrontIds(List<UUID> frontIds) {
            return new Facts(campaignId, mindId, opponentMindId, relationState, phase, knownNodeIds,
                    suppliedNodeIds, frontIds, opponentObserved, advantage, currentStrategy,
                    lastRefusal, outcomeState, recentOutcomes, commandsLegal, sourceLive, sourceArchived);
        }

        /** Whether the source campaign may still accept a command: live and
         *  not archived. */
        public boolean commandable() {
            return sourceLive && !sourceArchived;
        }
    }

    /** The sanitized, immutable view-model. */
    public record View(
            UUID campaignId,
            UUID mindId,
            UUID opponentMindId,
            MindRelationState relationState,
            WarPhase phase,
            List<UUID> knownNodeIds,
            List<UUID> suppliedNodeIds,
            Advantage advantage,
            WarStrategyAction currentStrategy,
            WarStrategyValidationResult.RejectionReason lastRefusal,
            OutcomeState outcomeState,
            List<UUID> fronts,
            List<WarPlayerAction> commandsLegal,
            List<String> recentOutcomes) {
    }

    private static final View EMPTY = new View(
            null, null, null, null, null,
            List.of(), List.of(), null, null, null, null, List.of(), List.of(), List.of());

    /** Builds the sanitized view. The opponent identity is withheld when the
     *  opponent has not been observed; node and front lists are sorted by the
     *  natural {@link UUID} ordering; supplied nodes are limited to known ones;
     *  commands are only kept while the source is commandable. */
    public static View build(Facts facts) {
        if (facts == null) return EMPTY;
        List<UUID> known = sorted(facts.knownNodeIds());
        List<UUID> supplied = new ArrayList<>();
        if (facts.suppliedNodeIds() != null) {
            for (UUID nodeId : facts.suppliedNodeIds()) {
                if (nodeId != null && known.contains(nodeId)) supplied.add(nodeId);
            }
        }
        UUID opponent = facts.opponentObserved() ? facts.opponentMindId() : null;
        WarStrategyAction strategy = facts.currentStrategy() == null ? null : facts.currentStrategy();
        List<WarPlayerAction> commands = facts.commandable()
                ? distinct(facts.commandsLegal(), WarPlayerAction.values())
                : List.of();
        return new View(
                facts.campaignId(),
                facts.mindId(),
                opponent,
                facts.relationState(),
                facts.phase(),
                known,
                supplied,
                facts.advantage(),
                strategy,
                facts.lastRefusal(),
                facts.outcomeState(),
                sorted(facts.activeFrontIds()),
                commands,
                recent(facts.recentOutcomes()));
    }

    /** The config-dependent mode line: AI-driven or deterministic strategy
     *  selection. */
    public static WarOverviewLine modeLine(boolean warAiEnabled) {
        return new WarOverviewLine(warAiEnabled
                ? "spore_ai.war_overview.mode.ai"
                : "spore_ai.war_overview.mode.deterministic", List.of());
    }

    /** Deterministic, translatable display lines for the renderer: relation,
     *  phase, advantage, strategy-or-none and the fronts/nodes line, then the
     *  outcome state when it is not NONE, then the recent outcomes (filtered
     *  to outcome keys) when any remain, then the command list line. */
    public static List<WarOverviewLine> displayLines(View view) {
        if (view == null) return List.of();
        List<WarOverviewLine> lines = new ArrayList<>();
        lines.add(new WarOverviewLine("spore_ai.war_overview.relation",
                List.of(relationArg(view.relationState()))));
        lines.add(new WarOverviewLine("spore_ai.war_overview.phase",
                List.of(phaseArg(view.phase()))));
        lines.add(new WarOverviewLine("spore_ai.war_overview.advantage",
                List.of(advantageArg(view.advantage()))));
        if (view.currentStrategy() == null) {
            lines.add(new WarOverviewLine("spore_ai.war_overview.strategy.none", List.of()));
        } else {
            lines.add(new WarOverviewLine("spore_ai.war_overview.strategy",
                    List.of(WarOverviewLine.Arg.enumLabel(
                            view.currentStrategy().name(), "spore_ai.war_overview.strategy_action."))));
        }
        lines.add(new WarOverviewLine("spore_ai.war_overview.fronts_nodes",
                List.of(
                        WarOverviewLine.Arg.literal(String.valueOf(view.fronts().size())),
                        WarOverviewLine.Arg.literal(String.valueOf(view.knownNodeIds().size())))));
        if (view.outcomeState() != null && view.outcomeState() != OutcomeState.NONE) {
            lines.add(new WarOverviewLine("spore_ai.war_overview.outcome_state",
                    List.of(WarOverviewLine.Arg.enumLabel(
                            view.outcomeState().name(), "spore_ai.war_overview.outcome_state."))));
        }
        // Only registered outcome keys are rendered as outcome rows.
        List<String> outcomes = view.recentOutcomes().stream()
                .filter(WarOverviewOutcomeHistoryRules::isOutcomeKey)
                .toList();
        if (!outcomes.isEmpty()) {
            lines.add(new WarOverviewLine("spore_ai.war_overview.recent_outcomes", List.of()));
            for (String key : outcomes) {
                lines.add(new WarOverviewLine(key, List.of()));
            }
        }
        lines.add(new WarOverviewLine("spore_ai.war_overview.commands", commandArgs(view.commandsLegal())));
        return List.copyOf(lines);
    }

    /** A dash literal when the state is absent, otherwise its enum label. */
    private static WarOverviewLine.Arg relationArg(MindRelationState state) {
        return state == null
                ? WarOverviewLine.Arg.literal("—")
                : WarOverviewLine.Arg.enumLabel(state.name(), "spore_ai.war_overview.relation_state.");
    }

    /** A dash literal when the phase is absent, otherwise its enum label. */
    private static WarOverviewLine.Arg phaseArg(WarPhase phase) {
        return phase == null
                ? WarOverviewLine.Arg.literal("—")
                : WarOverviewLine.Arg.enumLabel(phase.name(), "spore_ai.war_overview.phase.");
    }

    /** A dash literal when the advantage is absent, otherwise its enum label. */
    private static WarOverviewLine.Arg advantageArg(Advantage advantage) {
        return advantage == null
                ? WarOverviewLine.Arg.literal("—")
                : WarOverviewLine.Arg.enumLabel(advantage.name(), "spore_ai.war_overview.advantage.");
    }

    /** Enum labels of the given commands in list order, skipping nulls; an
     *  empty list when there are none. */
    private static List<WarOverviewLine.Arg> commandArgs(List<WarPlayerAction> commands) {
        if (commands == null || commands.isEmpty()) return List.of();
        List<WarOverviewLine.Arg> labels = new ArrayList<>();
        for (WarPlayerAction command : commands) {
            if (command == null) continue;
            labels.add(WarOverviewLine.Arg.enumLabel(command.name(), "spore_ai.war_overview.command."));
        }
        return List.copyOf(labels);
    }

    /** Compares own strength to the rival's. */
    public static Advantage advantageFor(int ownStrength, int opponentStrength) {
        if (ownStrength > opponentStrength) return Advantage.ADVANTAGED;
        if (ownStrength < opponentStrength) return Advantage.DISADVANTAGED;
        return Advantage.CONTESTED;
    }

    /** Maps the outcome flags to a display state: truce wins over everything,
     *  a surrender offer wins over recovery, recovery otherwise beats none. */
    public static OutcomeState outcomeStateFor(boolean truceInForce, boolean recoveryActive,
                                                boolean surrenderOffered) {
        if (truceInForce) return OutcomeState.TRUCE;
        if (surrenderOffered) return OutcomeState.SURRENDER_OFFERED;
        if (recoveryActive) return OutcomeState.RECOVERY;
        return OutcomeState.NONE;
    }

    /** Truce wins over recovery; same as the three-argument overload with no
     *  surrender offer. */
    public static OutcomeState outcomeStateFor(boolean truceInForce, boolean recoveryActive) {
        return outcomeStateFor(truceInForce, recoveryActive, false);
    }

    /** Whether any of the given fresh observations has the opponent mind as
     *  its subject. */
    public static boolean opponentObservedIn(List<WarObservationRecord> freshObservations,
                                             UUID opponentMindId) {
        if (freshObservations == null || freshObservations.isEmpty() || opponentMindId == null) return false;
        for (WarObservationRecord observation : freshObservations) {
            if (observation != null && opponentMindId.equals(observation.subjectMindId())) return true;
        }
        return false;
    }

    /** Node ids the mind currently owns (active nodes with
     *  {@code ownerMindId == mindId}), in natural order. */
    public static List<UUID> knownNodeIdsFor(List<TerritoryNodeRecord> nodes, UUID mindId) {
        if (nodes == null || nodes.isEmpty() || mindId == null) return List.of();
        List<UUID> own = new ArrayList<>();
        for (TerritoryNodeRecord node : nodes) {
            if (node != null && node.active() && mindId.equals(node.ownerMindId())
                    && !own.contains(node.nodeId())) {
                own.add(node.nodeId());
            }
        }
        own.sort(Comparator.naturalOrder());
        return List.copyOf(own);
    }

    /** Own active nodes plus active opponent-owned nodes that are visible to
     *  the mind. Both nodes of every non-dormant front of this campaign count
     *  as contact for the visibility check. Empty when the campaign id does
     *  not match the mind pair. Result is de-duplicated and in natural order. */
    public static List<UUID> visibleNodeIdsFor(
            UUID campaignId,
            UUID mindId,
            UUID opponentMindId,
            List<TerritoryNodeRecord> nodes,
            List<WarObservationRecord> observations,
            List<WarFrontRecord> fronts,
            long now) {
        if (campaignId == null || mindId == null || opponentMindId == null || nodes == null
                || !campaignId.equals(WarStrategyFactRules.campaignIdFor(mindId, opponentMindId))) return List.of();
        Set<UUID> contact = new HashSet<>();
        if (fronts != null) {
            for (WarFrontRecord front : fronts) {
                if (front == null || front.status() == WarFrontStatus.DORMANT) continue;
                if (!campaignId.equals(
                        WarStrategyFactRules.campaignIdFor(front.firstMindId(), front.secondMindId())))
                    continue;
                contact.add(front.firstNodeId());
                contact.add(front.secondNodeId());
            }
        }
        List<UUID> known = new ArrayList<>(knownNodeIdsFor(nodes, mindId));
        for (TerritoryNodeRecord node : nodes) {
            if (node == null || node.nodeId() == null || !node.active()
                    || !opponentMindId.equals(node.ownerMindId())) continue;
            if (!WarPlayerOrderRules.nodeVisibleToMind(node, mindId, observations, now, 6000L, contact))
                continue;
            if (!known.contains(node.nodeId())) known.add(node.nodeId());
        }
        known.sort(Comparator.naturalOrder());
        return List.copyOf(known);
    }

    /** Owned nodes that are not supplied, in natural order. */
    public static List<UUID> disconnectedNodeIdsFor(List<UUID> ownedNodeIds, List<UUID> suppliedNodeIds) {
        List<UUID> owned = sorted(ownedNodeIds);
        if (owned.isEmpty()) return List.of();
        List<UUID> supplied = sorted(suppliedNodeIds);
        List<UUID> disconnected = new ArrayList<>();
        for (UUID nodeId : owned) {
            if (!supplied.contains(nodeId)) disconnected.add(nodeId);
        }
        return List.copyOf(disconnected);
    }

    /** The supply line: the count of supplied owned nodes and the count of
     *  disconnected owned nodes. */
    public static WarOverviewLine supplyLineFor(List<UUID> ownedNodeIds, List<UUID> suppliedNodeIds) {
        List<UUID> owned = sorted(ownedNodeIds);
        List<UUID> supplied = sorted(suppliedNodeIds);
        long suppliedOwn = supplied.stream().filter(owned::contains).count();
        int disconnected = disconnectedNodeIdsFor(owned, supplied).size();
        return new WarOverviewLine("spore_ai.war_overview.supply", List.of(
                WarOverviewLine.Arg.literal(String.valueOf(suppliedOwn)),
                WarOverviewLine.Arg.literal(String.valueOf(disconnected))));
    }

    /** Non-dormant fronts whose mind pair maps to the campaign, in natural
     *  order. */
    public static List<UUID> activeFrontIdsFor(UUID campaignId, List<WarFrontRecord> fronts) {
        if (campaignId == null || fronts == null || fronts.isEmpty()) return List.of();
        List<UUID> active = new ArrayList<>();
        for (WarFrontRecord front : fronts) {
            if (front == null || front.status() == WarFrontStatus.DORMANT) continue;
            UUID frontCampaign = WarStrategyFactRules.campaignIdFor(front.firstMindId(), front.secondMindId());
            if (campaignId.equals(frontCampaign) && !active.contains(front.frontId())) active.add(front.frontId());
        }
        active.sort(Comparator.naturalOrder());
        return List.copyOf(active);
    }

    /** The legal command list, in {@link WarPlayerAction} declaration order.
     *  Commands without a target are offered when {@link WarPlayerOrderRules#submit}
     *  accepts them. Commands with a target are offered when some active node
     *  (a core node for {@code PRIORITIZE_CORE}) is visible to the mind, is
     *  accepted by {@code submit}, and is not an impossible target for the
     *  resulting order. Empty when the campaign id does not match the mind
     *  pair. */
    public static List<WarPlayerAction> availableCommandsFor(
            UUID campaignId, UUID mindId, UUID opponentMindId, UUID playerId,
            WarPlayerOrderRules.Authority authority,
            List<TerritoryNodeRecord> nodes,
            List<WarObservationRecord> observations,
            List<WarFrontRecord> fronts,
            long now) {
        if (campaignId == null || mindId == null || opponentMindId == null
                || !campaignId.equals(WarStrategyFactRules.campaignIdFor(mindId, opponentMindId))) return List.of();
        Set<UUID> contact = new HashSet<>();
        if (fronts != null) {
            for (WarFrontRecord front : fronts) {
                if (front == null || front.status() == WarFrontStatus.DORMANT) continue;
                if (!campaignId.equals(
                        WarStrategyFactRules.campaignIdFor(front.firstMindId(), front.secondMindId())))
                    continue;
                contact.add(front.firstNodeId());
                contact.add(front.secondNodeId());
            }
        }
        List<WarPlayerAction> offered = new ArrayList<>();
        for (WarPlayerAction action : WarPlayerAction.values()) {
            boolean available;
            if (!action.requiresTarget()) {
                available = WarPlayerOrderRules.submit(action, campaignId, mindId, playerId,
                        null, List.of(), authority, now).outcome()
                        == WarPlayerOrderRules.Outcome.ACCEPTED;
            } else if (nodes == null) {
                available = false;
            } else {
                available = false;
                for (TerritoryNodeRecord target : nodes) {
                    if (target == null || !target.active() || target.nodeId() == null
                            || (action == WarPlayerAction.PRIORITIZE_CORE
                                    && target.kind() != TerritoryNodeKind.CORE)) continue;
                    // The target's ownership relative to the mind and its opponent.
                    WarPlayerOrderRules.TargetOwnership ownership = target.ownerMindId() == null
                            ? WarPlayerOrderRules.TargetOwnership.NEUTRAL
                            : mindId.equals(target.ownerMindId())
                                    ? WarPlayerOrderRules.TargetOwnership.FRIENDLY
                                    : opponentMindId.equals(target.ownerMindId())
                                            ? WarPlayerOrderRules.TargetOwnership.ENEMY
                                            : WarPlayerOrderRules.TargetOwnership.OTHER;
                    boolean visible = WarPlayerOrderRules.nodeVisibleToMind(target,
                            mindId, observations, now, 6000L, contact);
                    WarPlayerOrderRules.TargetPossibility possibility =
                            new WarPlayerOrderRules.TargetPossibility(ownership,
                                    target.kind() != TerritoryNodeKind.CORE, visible);
                    WarPlayerOrderRules.Result probe = WarPlayerOrderRules.submit(action,
                            campaignId, mindId, playerId, target.nodeId(),
                            List.of(target.nodeId()), authority, now);
                    if (visible && probe.outcome() == WarPlayerOrderRules.Outcome.ACCEPTED
                            && !WarPlayerOrderRules.isImpossible(probe.order(), possibility)) {
                        available = true;
                        break;
                    }
                }
            }
            if (available) offered.add(action);
        }
        return List.copyOf(offered);
    }

    /** Whether the viewer may see the overview of the requested mind: the
     *  mind must be the authority's mind, and the viewer must be an operator
     *  or the authority's favored player. */
    public static boolean mayView(WarPlayerOrderRules.Authority authority,
                                   UUID requestedMindId, UUID viewerPlayerId) {
        if (authority == null || requestedMindId == null || viewerPlayerId == null) return false;
        if (!requestedMindId.equals(authority.mindId())) return false;
        if (authority.operator()) return true;
        return viewerPlayerId.equals(authority.favoredPlayerId());
    }

    /** Whether the viewer may observe the requested opponent mind: the viewer
     *  must be allowed to view its own mind, and the requested mind must be the
     *  other side of the given campaign. */
    public static boolean mayObserveOpponent(WarPlayerOrderRules.Authority authority,
                                              UUID requestedMindId,
                                              UUID viewerPlayerId,
                                              WarCampaignRecord campaign) {
        if (authority == null || requestedMindId == null || campaign == null) return false;
        if (!mayView(authority, authority.mindId(), viewerPlayerId)) return false;
        UUID ownMindId = authority.mindId();
        if (requestedMindId.equals(ownMindId)) return false;
        return (ownMindId.equals(campaign.firstMindId())
                && requestedMindId.equals(campaign.secondMindId()))
                || (ownMindId.equals(campaign.secondMindId())
                && requestedMindId.equals(campaign.firstMindId()));
    }

    /** Display lines for an opponent-mind view: relation and phase only, with
     *  a dash literal for absent inputs. */
    public static List<WarOverviewLine> opponentObservationLines(MindRelationState relationState,
                                                                  WarPhase phase) {
        return List.of(
                new WarOverviewLine("spore_ai.war_overview.relation", List.of(relationArg(relationState))),
                new WarOverviewLine("spore_ai.war_overview.phase", List.of(phaseArg(phase))));
    }

    private static List<UUID> sorted(List<UUID> nodeIds) {
        if (nodeIds == null || nodeIds.isEmpty()) return List.of();
        List<UUID> ordered = new ArrayList<>();
        for (UUID nodeId : nodeIds) {
            if (nodeId != null && !ordered.contains(nodeId)) ordered.add(nodeId);
        }
        ordered.sort(Comparator.naturalOrder());
        return List.copyOf(ordered);
    }

    private static List<WarPlayerAction> distinct(List<WarPlayerAction> offered, WarPlayerAction[] catalogue) {
        if (offered == null || offered.isEmpty()) return List.of();
        List<WarPlayerAction> ordered = new ArrayList<>();
        for (WarPlayerAction candidate : catalogue) {
            if (offered.contains(candidate)) ordered.add(candidate);
        }
        return List.copyOf(ordered);
    }

    /** Most-recent-first, skipping nulls, capped at {@link #MAX_RECENT_OUTCOMES}. */
    private static List<String> recent(List<String> outcomes) {
        if (outcomes == null || outcomes.isEmpty()) return List.of();
        List<String> newestFirst = new ArrayList<>();
        for (int i = outcomes.size() - 1; i >= 0 && newestFirst.size() < MAX_RECENT_OUTCOMES; i--) {
            String outcome = outcomes.get(i);
            if (outcome != null) newestFirst.add(outcome);
        }
        return List.copyOf(newestFirst);
    }
}
