/*
 * A dispatched campaign is current only if it is the same object as the open one and the relation
 * is CONFLICT.
 */
package com.sx.sporeaimod;

public final class WarStrategyCampaignContinuityRules {

    private WarStrategyCampaignContinuityRules() {
    }

    public static boolean current(WarCampaignRecord dispatched,
                                  WarCampaignRecord open,
                                  MindRelationState relation) {
        return dispatched != null
                && dispatched == open
                && relation == MindRelationState.CONFLICT;
    }
}
