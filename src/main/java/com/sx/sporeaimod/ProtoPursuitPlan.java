/*
 * Immutable outcome of one planning pass: the granted budget, the amount spent and the chosen
 * units.
 */
package com.sx.sporeaimod;

import java.util.List;

/**
 * Proto 一次规划后的不可变账单。
 */
public record ProtoPursuitPlan(int budget, int totalCost, List<ProtoPursuitPlan.PlannedUnit> units) {

    public ProtoPursuitPlan {
        // 负值截断为 0，单位列表做不可变拷贝。
        budget = Math.max(0, budget);
        totalCost = Math.max(0, totalCost);
        // List.copyOf throws NullPointerException on any null element.
        units = units == null ? List.of() : List.copyOf(units);
    }

    /** 单只计划部署的 Spore ID 及其单价。 */
    public record PlannedUnit(String entityId, int cost) {
        public PlannedUnit {
            entityId = entityId == null ? "" : entityId;
            cost = Math.max(0, cost);
        }
    }
}
