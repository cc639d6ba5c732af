/*
 * Tracks, in a caller-owned map, which campaign record instance owns each in-flight strategy
 * request. owns compares records by identity, so an equal but different instance does not count.
 * complete removes an entry only for its current owner, so a caller holding a replaced record gets
 * false and the newer claim stays. claim overwrites any earlier owner, and null arguments make
 * each method do nothing or return false.
 */
package com.sx.sporeaimod;

import java.util.Map;
import java.util.UUID;

public final class WarStrategyInFlightOwnershipRules {
    private WarStrategyInFlightOwnershipRules() {
    }

    public static void claim(
            Map<WarStrategyRequestKey, WarCampaignRecord> owners,
            WarStrategyRequestKey key,
            WarCampaignRecord campaign) {
        if (owners == null || key == null || campaign == null) {
            return;
        }
        owners.put(key, campaign);
    }

    public static boolean owns(
            Map<WarStrategyRequestKey, WarCampaignRecord> owners,
            WarStrategyRequestKey key,
            WarCampaignRecord campaign) {
        return owners != null && key != null && campaign != null && owners.get(key) == campaign;
    }

    public static boolean complete(
            Map<WarStrategyRequestKey, WarCampaignRecord> owners,
            WarStrategyRequestKey key,
            WarCampaignRecord campaign) {
        if (!owns(owners, key, campaign)) {
            return false;
        }
        owners.remove(key);
        return true;
    }

    public static void clearCampaign(
            Map<WarStrategyRequestKey, WarCampaignRecord> owners,
            UUID campaignId) {
        if (owners == null || campaignId == null) {
            return;
        }
        // Drops every request key for that campaign, whatever record owns it.
        owners.keySet().removeIf(key -> campaignId.equals(key.campaignId()));
    }
}
