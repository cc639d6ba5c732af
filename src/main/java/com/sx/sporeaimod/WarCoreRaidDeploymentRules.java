/*
 * Pure rules over an immutable raid record: each update either returns the same record or a copy
 * with one part advanced, and the predicates gate deployment, announcement and unit authorization.
 * All timing checks are measured from detectedAt, which observe refreshes and the deploy and
 * authorization checks read.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.UUID;

public final class WarCoreRaidDeploymentRules {
    private WarCoreRaidDeploymentRules() {}

    /**
     * Returns the task unchanged unless every check passes; otherwise only detectedAt is replaced
     * with now.
     */
    public static WarCoreRaidRecord observe(WarCoreRaidRecord task, UUID core, UUID target, long now, boolean sensed) {
        // Because && binds tighter than ||, the last clause rejects any phase other than LOCATED
        // or DEPLOYING; now must lie strictly between the previous detectedAt and the deadline.
        if (task == null || !sensed || task.coreId() == null || !task.coreId().equals(core)
                || !task.targetMindId().equals(target)
                || now <= task.detectedAt() || now >= task.deadline()
                || task.phase() != WarCoreRaidRules.Phase.LOCATED && task.phase() != WarCoreRaidRules.Phase.DEPLOYING) {
            return task;
        }
        return new WarCoreRaidRecord(task.taskId(), task.sourceMindId(), task.targetMindId(),
                task.campaignId(), task.dimension(), task.knownPosition(), task.startedAt(), task.deadline(),
                task.cooldownUntil(), task.phase(), task.scoutId(), task.coreId(), now, task.members(),
                task.charged(), task.announced(), task.endReason(), task.dispatchMode(), task.requestedUnits());
    }

    public static WarCoreRaidRecord receipt(WarCoreRaidRecord task, UUID member, int cost, boolean spawned) {
        if (task == null || !spawned || member == null || cost <= 0
                || task.members().contains(member) || task.phase() != WarCoreRaidRules.Phase.DEPLOYING) {
            return task;
        }
        // Manual dispatch caps members at the requested count; any other dispatch uses
        // MAX_MEMBERS.
        int cap = task.manualDispatch() ? task.requestedUnits() : WarCoreRaidRecord.MAX_MEMBERS;
        // The long sum keeps the charge from overflowing: charged 2147483000 plus cost 1000
        // exceeds Integer.MAX_VALUE, so the task is returned unchanged.
        if (task.members().size() >= cap || (long) task.charged() + cost > Integer.MAX_VALUE) {
            return task;
        }
        ArrayList<UUID> members = new ArrayList<>(task.members());
        members.add(member);
        // A receipt also marks the raid announced and resets endReason to NONE.
        return new WarCoreRaidRecord(task.taskId(), task.sourceMindId(), task.targetMindId(),
                task.campaignId(), task.dimension(), task.knownPosition(), task.startedAt(), task.deadline(),
                task.cooldownUntil(), task.phase(), task.scoutId(), task.coreId(), task.detectedAt(),
                members, task.charged() + cost, true,
                WarCoreRaidEndReason.NONE, task.dispatchMode(), task.requestedUnits());
    }

    /**
     * True only when the same task goes from no members and unannounced to exactly one member with
     * a higher charge, so it fires for the first paid member alone.
     */
    public static boolean shouldAnnounce(WarCoreRaidRecord previous, WarCoreRaidRecord committed) {
        return previous != null && committed != null && previous.taskId().equals(committed.taskId())
                && previous.members().isEmpty() && !previous.announced() && committed.announced()
                && committed.members().size() == 1 && committed.charged() > previous.charged();
    }

    /**
     * now may trail detectedAt by 0 to 200, so detectedAt 1000 allows 1000 through 1200; the
     * member count must stay below the smaller of MAX_MEMBERS and maxUnits.
     */
    public static boolean mayDeploy(WarCoreRaidRecord task, UUID core, UUID target, long now,
            boolean coreAlive, boolean scoutAlive, boolean conflict, boolean protectedPair, int maxUnits) {
        return task != null && task.phase() == WarCoreRaidRules.Phase.DEPLOYING && task.coreId() != null
                && task.coreId().equals(core) && task.targetMindId().equals(target)
                && now >= task.detectedAt() && now - task.detectedAt() <= 200L
                && now < task.deadline()
                && coreAlive && scoutAlive && conflict && !protectedPair && maxUnits > 0
                && task.members().size() < Math.min(WarCoreRaidRecord.MAX_MEMBERS, maxUnits);
    }

    /**
     * Authorization also holds once the raid is COMPLETE, within 2400 after detectedAt.
     */
    public static boolean authorized(WarCoreRaidRecord task, UUID unit, UUID owner,
            UUID core, UUID target, long now) {
        return task != null && (task.phase() == WarCoreRaidRules.Phase.DEPLOYING
                || task.phase() == WarCoreRaidRules.Phase.COMPLETE)
                && task.sourceMindId().equals(owner) && task.targetMindId().equals(target)
                && task.coreId() != null && task.coreId().equals(core)
                && task.members().contains(unit)
                && now >= task.detectedAt() && now - task.detectedAt() <= 2400L;
    }
}
