/*
 * Turns a war plan, a player order or a refusal into an immutable report holding a stage and a
 * bounded, deterministically ordered list of outcomes. The forPlan and forOrder factories pass
 * outcomes either through stamp, which drops only nulls and outcomes whose campaign or mind id
 * contradicts the source, or through verify, which also checks each outcome's subject node against
 * authoritative targets and keeps the failures as rejected outcomes. Both lists then go through
 * canonical, which sorts by REPORT_ORDER and keeps at most MAX_REPORTED_OUTCOMES entries. The
 * refusal factories carry no outcomes.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/** Pure narrative-receipt budget for a single war decision. */
public final class WarTheaterReportRules {
    /**
     * canonical applies this cap to both adopted and rejected lists; with 40 outcomes only the
     * first 32 in REPORT_ORDER survive, so the latest ticks are the ones dropped.
     */
    public static final int MAX_REPORTED_OUTCOMES = 32;
    private WarTheaterReportRules() {}

    /**
     * NONE comes from a null plan or order, PROPOSED or PENDING_ORDER when nothing was adopted,
     * EXECUTED when at least one outcome was adopted, and REFUSED or ORDER_REFUSED from the
     * refusal factories.
     */
    public enum Stage {
        NONE,
        PROPOSED,
        EXECUTED,
        REFUSED,
        PENDING_ORDER,
        ORDER_REFUSED
    }

    /**
     * Declaration order matters because REPORT_ORDER breaks same-tick ties by ordinal, so a
     * MATERIALIZED outcome is listed before a DESTROYED one at the same tick.
     */
    public enum Kind {
        MATERIALIZED,
        CAPTURED,
        CONSTRUCTED,
        ADVANCED,
        RETREATED,
        DESTROYED
    }

    public record Outcome(
            UUID campaignId,
            UUID mindId,
            Kind kind,
            UUID detachmentId,
            UUID fromNodeId,
            UUID toNodeId,
            int strength,
            long atTick) {

        /**
         * Values are normalized instead of rejected: a null kind becomes ADVANCED, and a negative
         * strength or tick is clamped, so a strength of -5 is stored as 0.
         */
        public Outcome {
            kind = kind == null ? Kind.ADVANCED : kind;
            strength = Math.max(0, strength);
            atTick = Math.max(0L, atTick);
        }

        /**
         * Campaign and mind ids stay null, so stamp and verify accept the outcome under whichever
         * plan or order it is reported with.
         */
        public static Outcome materialized(UUID detachmentId, UUID fromNodeId, UUID toNodeId,
                                           int strength, long atTick) {
            return new Outcome(null, null, Kind.MATERIALIZED, detachmentId,
                    fromNodeId, toNodeId, strength, atTick);
        }

        /**
         * The node is stored as the destination with zero strength and no detachment, so
         * subjectNodeId returns that node.
         */
        public static Outcome captured(UUID nodeId, long atTick) {
            return new Outcome(null, null, Kind.CAPTURED, null, null, nodeId, 0, atTick);
        }

        /**
         * Destination first, falling back to the origin; this is the node verify checks against
         * the authoritative targets and the fourth key of REPORT_ORDER.
         */
        public UUID subjectNodeId() {
            return toNodeId != null ? toNodeId : fromNodeId;
        }
    }

    public record Report(
            UUID campaignId,
            UUID mindId,
            Stage stage,
            WarStrategyPlan plan,
            List<Outcome> outcomes,
            List<Outcome> rejectedOutcomes,
            WarStrategyValidationResult.RejectionReason reason,
            WarPlayerOrderRules.Outcome orderOutcome) {

        /**
         * A null stage becomes NONE and both lists are copied into unmodifiable lists, so later
         * edits to the caller's lists do not reach the report.
         */
        public Report {
            stage = stage == null ? Stage.NONE : stage;
            outcomes = outcomes == null ? List.of() : List.copyOf(outcomes);
            rejectedOutcomes = rejectedOutcomes == null ? List.of() : List.copyOf(rejectedOutcomes);
        }

        /**
         * True exactly when at least one outcome was adopted, which matches the factories choosing
         * EXECUTED; refusal reports have no outcomes and so are never executed.
         */
        public boolean executed() {
            return !outcomes.isEmpty();
        }
    }

    /** Overload without target verification; outcomes are only filtered by campaign and mind. */
    public static Report forPlan(WarStrategyPlan plan, List<Outcome> outcomes) {
        // A null plan yields an empty NONE report.
        if (plan == null) return new Report(null, null, Stage.NONE, null,
                List.of(), List.of(), null, null);
        // Adopted outcomes are not checked against any target list, and nothing is recorded as
        // rejected.
        List<Outcome> adopted = stamp(plan.campaignId(), plan.mindId(), outcomes);
        List<Outcome> ordered = canonical(adopted);
        return new Report(plan.campaignId(), plan.mindId(),
                ordered.isEmpty() ? Stage.PROPOSED : Stage.EXECUTED,
                plan, ordered, List.of(), null, null);
    }

    public static Report forPlan(WarStrategyPlan plan, List<Outcome> outcomes,
                                 List<UUID> authoritativeTargets) {
        if (plan == null) return new Report(null, null, Stage.NONE, null,
                List.of(), List.of(), null, null);
        List<Outcome> adopted = new ArrayList<>();
        List<Outcome> rejected = new ArrayList<>();
        // verify fills both lists; with a null target list every outcome that passes the id checks
        // is rejected, so the report falls back to PROPOSED.
        verify(plan.campaignId(), plan.mindId(), outcomes, authoritativeTargets,
                adopted, rejected);
        List<Outcome> ordered = canonical(adopted);
        // Rejected outcomes are sorted and capped in the same way as adopted ones.
        return new Report(plan.campaignId(), plan.mindId(),
                ordered.isEmpty() ? Stage.PROPOSED : Stage.EXECUTED,
                plan, ordered, canonical(rejected), null, null);
    }

    public static Report forRefusal(WarStrategyPlan plan,
                                    WarStrategyValidationResult.RejectionReason reason) {
        // A null plan is tolerated by leaving both ids null; the stage is REFUSED whatever the
        // reason is.
        return new Report(plan == null ? null : plan.campaignId(),
                plan == null ? null : plan.mindId(),
                Stage.REFUSED, plan, List.of(), List.of(), reason, null);
    }

    public static Report forOrder(WarPlayerOrderRules.Order order, List<Outcome> outcomes) {
        if (order == null) return new Report(null, null, Stage.NONE, null,
                List.of(), List.of(), null, null);
        List<Outcome> adopted = stamp(order.campaignId(), order.mindId(), outcomes);
        List<Outcome> ordered = canonical(adopted);
        // Orders never carry a plan, and an order with no adopted outcome is reported as
        // PENDING_ORDER rather than PROPOSED.
        return new Report(order.campaignId(), order.mindId(),
                ordered.isEmpty() ? Stage.PENDING_ORDER : Stage.EXECUTED,
                null, ordered, List.of(), null, null);
    }

    public static Report forOrder(WarPlayerOrderRules.Order order, List<Outcome> outcomes,
                                  List<UUID> authoritativeTargets) {
        if (order == null) return new Report(null, null, Stage.NONE, null,
                List.of(), List.of(), null, null);
        List<Outcome> adopted = new ArrayList<>();
        List<Outcome> rejected = new ArrayList<>();
        verify(order.campaignId(), order.mindId(), outcomes, authoritativeTargets,
                adopted, rejected);
        List<Outcome> ordered = canonical(adopted);
        return new Report(order.campaignId(), order.mindId(),
                ordered.isEmpty() ? Stage.PENDING_ORDER : Stage.EXECUTED,
                null, ordered, canonical(rejected), null, null);
    }

    public static Report forOrderRefusal(WarPlayerOrderRules.Outcome outcome, UUID targetId) {
        // Campaign and mind ids stay null; only the order rules' outcome is kept.
        return new Report(null, null, Stage.ORDER_REFUSED, null,
                List.of(), List.of(), null, outcome);
    }

    /** Delegates to the order rules. */
    public static boolean orderIsStale(WarPlayerOrderRules.Order order, long nowTick, long lifetimeTicks) {
        return WarPlayerOrderRules.isExpired(order, nowTick, lifetimeTicks);
    }

    /**
     * A null id on either side skips that check, so an outcome without a campaign id fits any
     * campaign; only two non-null, unequal ids drop an outcome.
     */
    private static List<Outcome> stamp(UUID campaignId, UUID mindId, List<Outcome> outcomes) {
        if (outcomes == null || outcomes.isEmpty()) return List.of();
        List<Outcome> stamped = new ArrayList<>();
        for (Outcome outcome : outcomes) {
            if (outcome == null) continue;
            if (campaignId != null && outcome.campaignId() != null
                    && !campaignId.equals(outcome.campaignId())) continue;
            if (mindId != null && outcome.mindId() != null
                    && !mindId.equals(outcome.mindId())) continue;
            stamped.add(outcome);
        }
        return List.copyOf(stamped);
    }

    private static void verify(UUID campaignId, UUID mindId, List<Outcome> outcomes,
                               List<UUID> authoritativeTargets,
                               List<Outcome> adopted, List<Outcome> rejected) {
        // Returning early leaves both output lists untouched.
        if (outcomes == null || outcomes.isEmpty()) return;
        boolean canVerify = authoritativeTargets != null;
        for (Outcome outcome : outcomes) {
            if (outcome == null) continue;
            // Id mismatches go to the rejected list instead of being dropped silently as in stamp.
            if (campaignId != null && outcome.campaignId() != null
                    && !campaignId.equals(outcome.campaignId())) { rejected.add(outcome); continue; }
            if (mindId != null && outcome.mindId() != null
                    && !mindId.equals(outcome.mindId())) { rejected.add(outcome); continue; }
            if (!canVerify) { rejected.add(outcome); continue; }
            UUID subject = outcome.subjectNodeId();
            // An outcome with neither a destination nor an origin passes this check and is
            // adopted.
            if (subject != null && !authoritativeTargets.contains(subject)) { rejected.add(outcome); continue; }
            adopted.add(outcome);
        }
    }

    private static List<Outcome> canonical(List<Outcome> raw) {
        if (raw == null || raw.isEmpty()) return List.of();
        // Sorting works on a copy, so the caller's list keeps its order.
        List<Outcome> ordered = new ArrayList<>(raw);
        ordered.sort(REPORT_ORDER);
        // Truncation runs after sorting, so the kept entries are always the earliest by
        // REPORT_ORDER.
        if (ordered.size() > MAX_REPORTED_OUTCOMES) {
            ordered = new ArrayList<>(ordered.subList(0, MAX_REPORTED_OUTCOMES));
        }
        return List.copyOf(ordered);
    }

    /**
     * Orders by tick, then kind ordinal, then detachment id and subject node id with nulls first,
     * then strength; for two ADVANCED outcomes at tick 100, the one with no detachment comes
     * first.
     */
    private static final Comparator<Outcome> REPORT_ORDER =
            Comparator.comparingLong(Outcome::atTick)
                    .thenComparing(outcome -> outcome.kind().ordinal())
                    .thenComparing(Outcome::detachmentId, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(Outcome::subjectNodeId, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparingInt(Outcome::strength);
}
