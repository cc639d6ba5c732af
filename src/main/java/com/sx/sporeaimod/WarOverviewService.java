/*
 * Server-side builders of the text lines and order candidates behind the war overview. lines()
 * collects, from MultiMindWorldData and HiveWorldData, the facts for one mind's side of a
 * campaign: relation, strategy plan, known, supplied and visible nodes, observations, fronts,
 * strength totals, surrender offer and command authority. It passes them through
 * WarOverviewRules.build, then renders header lines, the rule lines, a supply line and any
 * core-raid lines. opponentLines returns a shorter view that is produced only while the campaign's
 * pair is in conflict. Null inputs or a campaign that cannot be found yield an empty list, and
 * every returned list is an immutable copy.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class WarOverviewService {
    private WarOverviewService() {}

    public static List<WarOverviewLine> opponentLines(ServerPlayer actor, WarCampaignRecord campaign,
                                                      UUID mindId) {
        // Empty for any null input, or when the campaign's pair has no relation or is not in
        // CONFLICT.
        if (actor == null || campaign == null || mindId == null) return List.of();
        MultiMindWorldData state = MultiMindWorldData.get(actor.server.overworld());
        // The relation is looked up for the campaign's own two minds, not for mindId.
        MindRelationRecord relation = state.getRelation(campaign.firstMindId(), campaign.secondMindId());
        if (relation == null || relation.state() != MindRelationState.CONFLICT) return List.of();
        HiveWorldData hive = HiveWorldData.get(actor.server.overworld());
        // mindId names the opponent being described; a missing or blank name becomes a
        // translatable placeholder with empty raw text.
        String opponentName = hive.getMindName(mindId);
        WarOverviewLine.Arg opponent = opponentName == null || opponentName.isBlank()
                ? new WarOverviewLine.Arg("", "spore_ai.war_overview.opponent_unknown")
                : WarOverviewLine.Arg.literal(opponentName);
        List<WarOverviewLine> lines = new ArrayList<>();
        lines.add(new WarOverviewLine("spore_ai.war_overview.observed_opponent", List.of(opponent)));
        lines.add(pairLine(hive, campaign.firstMindId(), campaign.secondMindId()));
        lines.add(WarOverviewRules.modeLine(HiveConfig.ENABLE_WAR_AI_STRATEGY.get()));
        lines.addAll(WarOverviewRules.opponentObservationLines(relation.state(), campaign.phase()));
        return List.copyOf(lines);
    }

    public static List<WarOverviewLine> lines(ServerPlayer actor, UUID campaignId, UUID mindId) {
        // A null campaignId matches no campaign in campaign(), so it also ends in an empty list.
        if (actor == null || actor.server == null || mindId == null) return List.of();
        MultiMindWorldData state = MultiMindWorldData.get(actor.server.overworld());
        HiveWorldData hive = HiveWorldData.get(actor.server.overworld());
        WarCampaignRecord campaign = campaign(state, campaignId, mindId);
        if (campaign == null) return List.of();
        // The opponent is whichever side of the pair mindId is not.
        UUID opponent = mindId.equals(campaign.firstMindId()) ? campaign.secondMindId() : campaign.firstMindId();
        MindRelationRecord relation = state.getRelation(mindId, opponent);
        WarStrategyPlan plan = state.getWarStrategyPlan(campaignId, mindId);
        long gameTime = actor.server.overworld().getGameTime();
        WarTheaterConfig.Tuning tuning = WarTheaterConfig.snapshot();
        List<TerritoryNodeRecord> nodes = state.getTerritoryNodes();
        List<UUID> knownNodeIds = WarOverviewRules.knownNodeIdsFor(nodes, mindId);
        // Supplied nodes are limited to those this mind knows, so the supply line never counts
        // nodes outside the known set.
        List<UUID> suppliedNodeIds = WarStrategyService.suppliedNodeIdsFor(nodes, mindId, tuning.supplyLinkDistance()).stream()
                .filter(knownNodeIds::contains).toList();
        List<WarObservationRecord> allObservations = state.getWarObservations();
        // These filtered observations, not allObservations, feed visibility, opponent sightings
        // and command availability below.
        List<WarObservationRecord> observations = WarObservationRules.visibleObservations(allObservations, mindId, gameTime, 6000L);
        List<WarFrontRecord> fronts = state.getWarFronts();
        List<WarDetachmentRecord> detachments = state.getWarDetachments();
        boolean inTruce = relation != null && relation.state() == MindRelationState.TRUCE;
        WarSurrenderOffer offer = state.getWarSurrenderOffer(campaignId, mindId, gameTime);
        // When the command context has no actor, authority is null and both availableCommandsFor
        // and mayView receive null.
        WarDeclarationService.Actor commandActor = WarCommandServerGateway.context(actor).actor();
        WarPlayerOrderRules.Authority playerAuthority = commandActor == null ? null
                : new WarPlayerOrderRules.Authority(commandActor.sourceMindId(),
                commandActor.favoredPlayerId(), commandActor.operator(), commandActor.sourceLive(),
                commandActor.sourceArchived());
        // A missing relation counts as NEUTRAL and a missing plan as a null action. Advantage
        // compares both sides' WarStrengthLedger totals. The last two facts say whether the acting
        // context commands this mind live and whether the mind is archived.
        WarOverviewRules.View view = WarOverviewRules.build(new WarOverviewRules.Facts(
                campaignId, mindId, opponent,
                relation == null ? MindRelationState.NEUTRAL : relation.state(),
                campaign.phase(),
                WarOverviewRules.visibleNodeIdsFor(campaignId, mindId, opponent, nodes, observations, fronts, gameTime),
                suppliedNodeIds,
                WarOverviewRules.activeFrontIdsFor(campaignId, fronts),
                WarOverviewRules.opponentObservedIn(observations, opponent),
                WarOverviewRules.advantageFor(WarStrengthLedger.forSide(campaign, mindId, fronts, detachments).total(),
                        WarStrengthLedger.forSide(campaign, opponent, fronts, detachments).total()),
                plan == null ? null : plan.action(), null,
                WarOverviewRules.outcomeStateFor(inTruce, hive.isNativeRecoveryActive(mindId), offer != null),
                state.getRecentWarOverviewOutcomeKeys(campaignId, mindId),
                WarOverviewRules.availableCommandsFor(campaignId, mindId, opponent, actor.getUUID(),
                        playerAuthority, nodes, observations, fronts, gameTime),
                commandActor != null && commandActor.sourceLive() && mindId.equals(commandActor.sourceMindId()),
                state.isArchived(mindId)));
        List<WarOverviewLine> lines = new ArrayList<>(render(
                view, hive, mindId, opponent, knownNodeIds, suppliedNodeIds));
        // Core-raid lines are appended after the rendered view, and mayView decides whether the
        // actor may see them.
        lines.addAll(WarCoreRaidOverviewRules.lines(state.getWarCoreRaids(), mindId, campaignId, gameTime,
                WarOverviewRules.mayView(playerAuthority, mindId, actor.getUUID())));
        return List.copyOf(lines);
    }

    public static List<TerritoryNodeRecord> orderNodeCandidates(ServerPlayer actor, UUID campaignId,
                                                                UUID mindId) {
        // Candidates are nodes that currently appear as selectable tracking targets; front targets
        // have no nodeId and are filtered out. Results keep the order of the territory node list.
        List<UUID> knownIds = WarOverviewTrackingService.selectableTargets(actor, campaignId, mindId).stream()
                .map(WarOverviewTrackingRules.Selectable::nodeId)
                .filter(Objects::nonNull).toList();
        return MultiMindWorldData.get(actor.server.overworld()).getTerritoryNodes().stream()
                .filter(node -> node != null && knownIds.contains(node.nodeId())).toList();
    }

    /**
     * A campaign matches when the id derived from its pair equals campaignId and mindId is one of
     * its two minds; the first match is returned.
     */
    private static WarCampaignRecord campaign(MultiMindWorldData state, UUID campaignId, UUID mindId) {
        for (WarCampaignRecord candidate : state.getAllWarCampaigns()) {
            if (candidate == null) continue;
            UUID pairId = WarStrategyFactRules.campaignIdFor(candidate.firstMindId(), candidate.secondMindId());
            if (pairId.equals(campaignId)
                    && (mindId.equals(candidate.firstMindId()) || mindId.equals(candidate.secondMindId()))) {
                return candidate;
            }
        }
        return null;
    }

    private static List<WarOverviewLine> render(WarOverviewRules.View view, HiveWorldData hive,
                                                UUID mindId, UUID opponent,
                                                List<UUID> knownNodeIds, List<UUID> suppliedNodeIds) {
        List<WarOverviewLine> lines = new ArrayList<>();
        String opponentName = opponent == null ? null : hive.getMindName(opponent);
        // Same placeholder rule as in opponentLines when the opponent's name is unknown or blank.
        WarOverviewLine.Arg opponent_line = opponentName == null || opponentName.isBlank()
                ? new WarOverviewLine.Arg("", "spore_ai.war_overview.opponent_unknown")
                : WarOverviewLine.Arg.literal(opponentName);
        // Line order: title, pair, strategy mode, the view's display lines, then the supply
        // summary.
        lines.add(new WarOverviewLine("spore_ai.war_overview.title", List.of()));
        lines.add(new WarOverviewLine("spore_ai.war_overview.pair",
                List.of(WarOverviewLine.Arg.literal(hive.getMindName(mindId)), opponent_line)));
        lines.add(WarOverviewRules.modeLine(HiveConfig.ENABLE_WAR_AI_STRATEGY.get()));
        lines.addAll(WarOverviewRules.displayLines(view));
        lines.add(WarOverviewRules.supplyLineFor(knownNodeIds, suppliedNodeIds));
        return List.copyOf(lines);
    }

    /**
     * Used by opponentLines; both participants' names are passed as literals exactly as
     * HiveWorldData returns them.
     */
    private static WarOverviewLine pairLine(HiveWorldData hive, UUID first, UUID second) {
        return new WarOverviewLine("spore_ai.war_overview.pair", List.of(
                WarOverviewLine.Arg.literal(hive.getMindName(first)),
                WarOverviewLine.Arg.literal(hive.getMindName(second))));
    }
}
