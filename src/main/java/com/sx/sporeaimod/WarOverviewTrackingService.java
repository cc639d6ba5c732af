/*
 * Builds the tracking targets a player can pick for one mind in a war campaign, using the world
 * data stored on the overworld. It checks that the mind is one of the campaign's two sides and
 * derives the opponent. It then asks the overview rules which nodes are visible and which fronts
 * are active, and converts each into a position record. Node positions come from their packed
 * block position, while a front is placed at the midpoint of its two endpoint nodes.
 * WarOverviewTrackingRules.selectable orders the result.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public final class WarOverviewTrackingService {
    private WarOverviewTrackingService() {
    }

    public static List<WarOverviewTrackingRules.Selectable> selectableTargets(
            ServerPlayer player,
            UUID campaignId,
            UUID mindId
    ) {
        if (player == null || player.server == null || campaignId == null || mindId == null) {
            return List.of();
        }
        MultiMindWorldData state = MultiMindWorldData.get(player.server.overworld());
        WarCampaignRecord campaign = state.getWarCampaignById(campaignId);
        // A mind outside the campaign's pair gets an empty list rather than an error.
        if (campaign == null || !(mindId.equals(campaign.firstMindId())
                || mindId.equals(campaign.secondMindId()))) {
            return List.of();
        }
        // The opponent is whichever side the requesting mind is not.
        UUID opponent = mindId.equals(campaign.firstMindId())
                ? campaign.secondMindId()
                : campaign.firstMindId();
        long now = player.server.overworld().getGameTime();
        List<TerritoryNodeRecord> nodes = state.getTerritoryNodes();
        List<WarFrontRecord> fronts = state.getWarFronts();
        List<WarObservationRecord> observations = WarObservationRules.visibleObservations(
                state.getWarObservations(), mindId, now, 6000L);
        List<UUID> visibleNodeIds = WarOverviewRules.visibleNodeIdsFor(
                campaignId, mindId, opponent, nodes, observations, fronts, now);
        List<UUID> activeFrontIds = WarOverviewRules.activeFrontIdsFor(campaignId, fronts);
        Set<UUID> loadedFrontIds = WarDetachmentRuntime.loadedFrontIds(player.server, state);
        // Index nodes by id for the lookups below; a later record with the same id replaces an
        // earlier one.
        Map<UUID, TerritoryNodeRecord> byId = new HashMap<>();
        for (TerritoryNodeRecord node : nodes) {
            if (node != null) {
                byId.put(node.nodeId(), node);
            }
        }
        List<WarOverviewTrackingRules.NodePosition> knownNodes = new ArrayList<>();
        for (UUID nodeId : visibleNodeIds) {
            TerritoryNodeRecord node = byId.get(nodeId);
            // Visible ids with no matching node record are skipped.
            if (node == null) {
                continue;
            }
            BlockPos pos = BlockPos.of(node.packedPosition());
            knownNodes.add(new WarOverviewTrackingRules.NodePosition(
                    nodeId, node.dimension(), pos.getX(), pos.getY(), pos.getZ(), true));
        }
        List<WarOverviewTrackingRules.FrontPosition> knownFronts = new ArrayList<>();
        for (WarFrontRecord front : fronts) {
            if (front == null || !activeFrontIds.contains(front.frontId())) {
                continue;
            }
            TerritoryNodeRecord first = byId.get(front.firstNodeId());
            TerritoryNodeRecord second = byId.get(front.secondNodeId());
            // Fronts whose endpoint nodes are missing or in different dimensions have no single
            // position and are left out.
            if (first == null || second == null || !first.dimension().equals(second.dimension())) {
                continue;
            }
            BlockPos a = BlockPos.of(first.packedPosition());
            BlockPos b = BlockPos.of(second.packedPosition());
            // Midpoint of the endpoint blocks, e.g. x 10 and 15 give 12.5; loaded comes from the
            // front ids the detachment runtime reports as loaded.
            knownFronts.add(new WarOverviewTrackingRules.FrontPosition(
                    front.frontId(), first.dimension(),
                    (a.getX() + b.getX()) / 2.0,
                    (a.getY() + b.getY()) / 2.0,
                    (a.getZ() + b.getZ()) / 2.0,
                    loadedFrontIds.contains(front.frontId())));
        }
        return WarOverviewTrackingRules.selectable(new WarOverviewTrackingRules.KnownSet(
                knownFronts, knownNodes));
    }
}
