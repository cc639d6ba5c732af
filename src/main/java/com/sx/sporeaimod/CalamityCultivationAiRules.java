/*
 * Limits how often one mind may ask an AI whether to cultivate, and turns a yes into a short
 * permit. begin opens a request only when none is pending for that mind, the retry time has passed
 * and no valid permit exists. complete grants a permit for PERMIT_TICKS only if the answer was yes
 * and the facts still equal those sent. invalidate voids a pending answer and any permit, and
 * inserted uses up a permit once the insert is accepted.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class CalamityCultivationAiRules {
    public static final long PERMIT_TICKS = 600L;
    /**
     * 6000 ticks, counted from each begin, whatever the answer.
     */
    public static final long RETRY_TICKS = PERMIT_TICKS * 10L;

    /**
     * Record equality covers every field, so any change in revision, generation or signal position
     * makes the facts differ.
     */
    public record Facts(UUID mindId, UUID protoId, long routeRevision, long personalityRevision,
                        int deathGeneration, long signalPosition, boolean eligible,
                        boolean strategyOwns) {
    }

    private static final class Slot {
        Request current;
        boolean dirty;
        Facts permit;
        long permitUntilTick;
        long retryNotBeforeTick;
    }

    public record Request(long id, Facts facts, long askedAt) {
    }

    private final Map<UUID, Slot> slots = new HashMap<>();
    private long nextTicket;

    public Request begin(Facts facts, long gameTime) {
        if (!present(facts)) return null;
        Slot slot = slots.computeIfAbsent(facts.mindId(), ignored -> new Slot());
        // A begin at 1000 blocks the next begin until 7000, even if the first request completes at
        // once.
        if (slot.current != null || gameTime < slot.retryNotBeforeTick || permits(facts, gameTime)) {
            return null;
        }
        // Clearing dirty means only invalidations made after this request began can void its
        // answer.
        slot.dirty = false;
        slot.permit = null;
        slot.current = new Request(++nextTicket, facts, gameTime);
        slot.retryNotBeforeTick = gameTime + RETRY_TICKS;
        return slot.current;
    }

    public boolean complete(Request request, Facts currentFacts, long gameTime, boolean approved) {
        if (request == null) return false;
        Slot slot = slots.get(request.facts().mindId());
        // Compared by identity, so an old or foreign request object cannot complete the current
        // one.
        if (slot == null || slot.current != request) return false;
        // The pending request is cleared even on refusal; the retry wait set in begin stays.
        slot.current = null;
        // Grant a permit only if nothing changed while the request was pending
        if (!slot.dirty && approved && gameTime >= request.askedAt()
                && sameFacts(request.facts(), currentFacts)) {
            // A yes at tick 2000 gives a permit valid through tick 2599.
            slot.permit = currentFacts;
            slot.permitUntilTick = gameTime + PERMIT_TICKS;
            return true;
        }
        return false;
    }

    public boolean permits(Facts facts, long gameTime) {
        if (!present(facts)) return false;
        Slot slot = slots.get(facts.mindId());
        return slot != null && slot.permit != null
                && gameTime < slot.permitUntilTick
                && sameFacts(slot.permit, facts);
    }

    public void inserted(Facts facts, long gameTime, boolean accepted) {
        // A rejected insert leaves the permit in place for another try within its window.
        if (accepted && permits(facts, gameTime)) slots.get(facts.mindId()).permit = null;
    }

    public void invalidate(UUID owner) {
        Slot slot = slots.get(owner);
        // Setting dirty makes a pending request's answer deny, while the cleared permit stops
        // current use.
        if (slot != null) { slot.dirty = true; slot.permit = null; }
    }

    public void clear() {
        slots.clear();
    }

    private static boolean present(Facts facts) {
        // Ineligible facts, or facts the strategy owns, can neither start a request nor match a
        // permit.
        return facts != null && facts.mindId() != null && facts.protoId() != null
                && facts.eligible() && !facts.strategyOwns();
    }

    private static boolean sameFacts(Facts left, Facts right) {
        return present(left) && present(right) && Objects.equals(left, right);
    }
}
