/*
 * Turns a strategy decision into an autonomous core raid. It accepts only a provider-sourced
 * CORE_RAID plan, on the server thread with the war AI strategy option enabled, whose mind and
 * campaign match the request. The target is the campaign's other mind, read from the world data
 * held on the overworld. The result is whatever WarCoreRaidService.requestAutonomous returns, with
 * the request's enqueue tick as the raid time.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class WarCoreRaidStrategy {
    private WarCoreRaidStrategy() {
    }

    public static boolean accept(MinecraftServer server,
                                 WarStrategyRequest request,
                                 WarStrategyRuntimeRules.Decision decision) {
        if (server == null
                || !server.isSameThread()
                || request == null
                || decision == null
                || !HiveConfig.ENABLE_WAR_AI_STRATEGY.get()
                || decision.source() != WarStrategyRuntimeRules.Source.PROVIDER
                || decision.plan() == null) {
            return false;
        }

        var plan = decision.plan();
        if (plan.action() != WarStrategyAction.CORE_RAID
                || !request.mindId().equals(plan.mindId())
                || !request.campaignId().equals(plan.campaignId())) {
            return false;
        }

        WarCampaignRecord campaign = MultiMindWorldData.get(server.overworld())
                .getWarCampaignById(request.campaignId());
        if (campaign == null) {
            return false;
        }

        // A request mind that is neither side of the campaign is refused rather than given a
        // target.
        UUID target;
        if (request.mindId().equals(campaign.firstMindId())) {
            target = campaign.secondMindId();
        } else if (request.mindId().equals(campaign.secondMindId())) {
            target = campaign.firstMindId();
        } else {
            return false;
        }

        return WarCoreRaidService.requestAutonomous(
                server, request.mindId(), target, request.enqueuedAtTick());
    }
}
