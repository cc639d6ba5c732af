/*
 * Holds an immutable checkpoint of one core raid. The compact constructor validates every
 * combination of fields, so no instance can hold inconsistent raid state. The two shorter
 * constructors fill in trailing fields: the 16-argument one picks an end reason from the phase,
 * and the 17-argument one marks the raid as not manually dispatched. withDispatch and revoke build
 * new records through the same validation and leave the receiver unchanged.
 */
package com.sx.sporeaimod;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record WarCoreRaidRecord(UUID taskId, UUID sourceMindId, UUID targetMindId,
                                UUID campaignId, String dimension, long knownPosition,
                                long startedAt, long deadline, long cooldownUntil,
                                WarCoreRaidRules.Phase phase, UUID scoutId, UUID coreId,
                                long detectedAt, List<UUID> members, int charged, boolean announced,
                                WarCoreRaidEndReason endReason, String dispatchMode,
                                int requestedUnits) {
    /**
     * Caps both the member list and the requested unit count; persistence also uses it to bound
     * the stored member count.
     */
    public static final int MAX_MEMBERS = 256;

    public WarCoreRaidRecord(UUID taskId, UUID sourceMindId, UUID targetMindId,
                             UUID campaignId, String dimension, long knownPosition,
                             long startedAt, long deadline, long cooldownUntil,
                             WarCoreRaidRules.Phase phase, UUID scoutId, UUID coreId,
                             long detectedAt, List<UUID> members, int charged, boolean announced) {
        // Chooses the end reason that the invariant requires: a CANCELLED phase gets UNKNOWN and
        // any other phase gets NONE.
        this(taskId, sourceMindId, targetMindId, campaignId, dimension, knownPosition,
                startedAt, deadline, cooldownUntil, phase, scoutId, coreId, detectedAt,
                members, charged, announced, phase == WarCoreRaidRules.Phase.CANCELLED
                        ? WarCoreRaidEndReason.UNKNOWN : WarCoreRaidEndReason.NONE);
    }

    public WarCoreRaidRecord(UUID taskId, UUID sourceMindId, UUID targetMindId,
                             UUID campaignId, String dimension, long knownPosition,
                             long startedAt, long deadline, long cooldownUntil,
                             WarCoreRaidRules.Phase phase, UUID scoutId, UUID coreId,
                             long detectedAt, List<UUID> members, int charged, boolean announced,
                             WarCoreRaidEndReason endReason) {
        // An empty mode with zero units is the one accepted "no manual dispatch" pair.
        this(taskId, sourceMindId, targetMindId, campaignId, dimension, knownPosition,
                startedAt, deadline, cooldownUntil, phase, scoutId, coreId, detectedAt,
                members, charged, announced, endReason, "", 0);
    }

    public WarCoreRaidRecord {
        Objects.requireNonNull(taskId);
        Objects.requireNonNull(sourceMindId);
        Objects.requireNonNull(targetMindId);
        Objects.requireNonNull(scoutId);
        Objects.requireNonNull(phase);
        Objects.requireNonNull(endReason);
        Objects.requireNonNull(dispatchMode);
        // The dispatch fields must be either both unset, or have mode "new" or "existing" with 1
        // to 256 units, a known core and no more members than requested. For example, mode "new"
        // with 3 units and 4 members throws.
        if (!(dispatchMode.isEmpty() && requestedUnits == 0)
                && !((dispatchMode.equals("new") || dispatchMode.equals("existing"))
                && requestedUnits >= 1 && requestedUnits <= MAX_MEMBERS
                && coreId != null && members.size() <= requestedUnits)) {
            throw new IllegalArgumentException("invalid manual dispatch");
        }
        // Replaces the caller's list with an unmodifiable copy before the checks, so the copy is
        // what gets validated; List.copyOf also rejects a null list or null elements.
        members = List.copyOf(members);
        // The first clause throws when CANCELLED has a NONE reason or another phase has a non-NONE
        // reason. The other clauses require distinct minds, a campaign derived from them, a
        // namespaced dimension id, startedAt no later than cooldownUntil and before deadline,
        // unique members, and at least one member when announced. Without a core, detectedAt must
        // be zero and there can be no members. With a core, detectedAt must fall within
        // startedAt..deadline. LOCATED, DEPLOYING and COMPLETE all require a core.
        if (phase == WarCoreRaidRules.Phase.CANCELLED
                == (endReason == WarCoreRaidEndReason.NONE)
                || sourceMindId.equals(targetMindId)
                || !WarStrategyFactRules.campaignIdFor(sourceMindId, targetMindId).equals(campaignId)
                || dimension == null
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                || startedAt < 0 || deadline <= startedAt || cooldownUntil < startedAt
                || detectedAt < 0 || charged < 0 || members.size() > MAX_MEMBERS
                || new HashSet<>(members).size() != members.size()
                || announced && members.isEmpty()
                || (coreId == null && (detectedAt != 0 || !members.isEmpty()))
                || (coreId != null && (detectedAt < startedAt || detectedAt > deadline))
                || ((phase == WarCoreRaidRules.Phase.LOCATED
                        || phase == WarCoreRaidRules.Phase.DEPLOYING
                        || phase == WarCoreRaidRules.Phase.COMPLETE) && coreId == null)) {
            throw new IllegalArgumentException("invalid raid checkpoint");
        }
    }

    /**
     * Only the dispatch fields change, and the constructor still checks them; a manual mode is
     * refused while no core is known.
     */
    public WarCoreRaidRecord withDispatch(String mode, int count) {
        return new WarCoreRaidRecord(taskId, sourceMindId, targetMindId, campaignId,
                dimension, knownPosition, startedAt, deadline, cooldownUntil, phase,
                scoutId, coreId, detectedAt, members, charged, announced, endReason,
                mode, count);
    }

    public boolean manualDispatch() {
        return !dispatchMode.isEmpty();
    }

    /**
     * COMPLETE and CANCELLED are the terminal phases.
     */
    public boolean active() {
        return phase != WarCoreRaidRules.Phase.CANCELLED
                && phase != WarCoreRaidRules.Phase.COMPLETE;
    }

    /**
     * Unlike revoke, this leaves a COMPLETE record as it is.
     */
    public WarCoreRaidRecord cancel() {
        if (!active()) return this;
        return revoke();
    }

    public WarCoreRaidRecord revoke() {
        return revoke(WarCoreRaidEndReason.UNKNOWN);
    }

    /**
     * Cancels from any non-cancelled phase, including COMPLETE, and keeps the dispatch fields. An
     * already cancelled record keeps its first reason. Passing NONE makes the constructor throw,
     * because a cancelled record needs a real reason.
     */
    public WarCoreRaidRecord revoke(WarCoreRaidEndReason reason) {
        if (phase == WarCoreRaidRules.Phase.CANCELLED) return this;
        return new WarCoreRaidRecord(taskId, sourceMindId, targetMindId, campaignId,
                dimension, knownPosition, startedAt, deadline, cooldownUntil,
                WarCoreRaidRules.Phase.CANCELLED, scoutId, coreId, detectedAt, members,
                charged, announced, reason, dispatchMode, requestedUnits);
    }
}
