package com.sx.sporeaimod;

import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/** Decides whether a bulletin prepared for an accepted plan may still be delivered. */
public final class WarBulletinDispatchRules {
    private WarBulletinDispatchRules() {
    }

    public record Ticket(long epoch, UUID mindId, UUID playerId, long personalityRevision, String planFingerprint) {
    }

    /** Identity of a plan's decision; null for no plan. */
    public static String fingerprint(WarStrategyPlan plan) {
        if (plan == null) {
            return null;
        }
        return plan.campaignId() + "|" + plan.mindId() + "|" + plan.action().name() + "|"
                + plan.doctrine() + "|" + plan.decidedAtTick() + "|"
                + plan.targetIds().stream().map(UUID::toString).collect(Collectors.joining(","));
    }

    /** Deliver only while epoch, favored player, personality revision and the stored plan still match. */
    public static boolean mayDeliver(Ticket ticket, long currentEpoch, UUID currentPlayerId,
                                     long currentPersonalityRevision, String currentFingerprint) {
        return ticket != null
                && ticket.mindId() != null
                && ticket.epoch() == currentEpoch
                && ticket.playerId() != null
                && ticket.playerId().equals(currentPlayerId)
                && ticket.personalityRevision() == currentPersonalityRevision
                && ticket.planFingerprint() != null
                && Objects.equals(ticket.planFingerprint(), currentFingerprint);
    }
}
