/*
 * Chooses which single battle event, if any, to start for a set of observed war conditions,
 * checked against a shared history of past event records. Conditions are tried in their
 * declaration order, and each is mapped to an event kind through kindFor. The first kind that is
 * not on cooldown for the same scope is returned as a new Record, and nothing is returned while
 * six or more recorded events are still active. Each kind carries its own cooldown and active
 * lifetime in ticks. Callers append the returned record to the history themselves and can trim it
 * with pruneHistory, which keeps the newest 128.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class WarBattleEventRules {
    /**
     * This limit applies to the whole history passed to select, not to each front or mind.
     */
    public static final int MAX_CONCURRENT_EVENTS = 6;
    public static final int MAX_HISTORY_ENTRIES = 128;

    private WarBattleEventRules() {
    }

    public enum Condition {
        CORE_SIEGE,
        CORE_FALL,
        SURRENDER_OFFER,
        RECOVERY_DEFENSE,
        CALAMITY,
        FRONT_BREACH,
        SUPPLY_COLLAPSE,
        SUPPLY_CONVOY,
        NODE_SIEGE,
        AMBUSH_OPPORTUNITY,
        REINFORCEMENT_ARRIVAL,
        DEFENSIVE_CONSTRUCTION,
        SCOUTING_CONTACT
    }

    /**
     * In each constant, the first number is the cooldown in ticks before the same kind may fire
     * again for the same scope, and the second is how long a fired record counts as active.
     */
    public enum Kind {
        CORE_SIEGE(600L, 900L),
        CORE_FALL(400L, 700L),
        SURRENDER_OFFER(1200L, 1600L),
        RECOVERY_DEFENSE(600L, 800L),
        CALAMITY_PREPARATION(900L, 1200L),
        CALAMITY_ARRIVAL(900L, 1200L),
        FRONT_BREACH(400L, 600L),
        COUNTERATTACK_WINDOW(400L, 600L),
        SUPPLY_COLLAPSE(600L, 800L),
        ORGANIZED_RETREAT(400L, 600L),
        SUPPLY_CONVOY(300L, 500L),
        CONVOY_INTERCEPTION(300L, 500L),
        NODE_SIEGE(400L, 600L),
        NODE_CAPTURE(400L, 600L),
        AMBUSH(500L, 700L),
        REINFORCEMENT_ARRIVAL(300L, 450L),
        DEFENSIVE_CONSTRUCTION(300L, 450L),
        SCOUTING_CONTACT(200L, 300L),
        REJECTED_PEACE(1200L, 1600L),
        LAST_STAND(1200L, 1600L);

        private final long cooldownTicks;
        private final long activeLifetimeTicks;

        Kind(long cooldownTicks, long activeLifetimeTicks) {
            this.cooldownTicks = cooldownTicks;
            this.activeLifetimeTicks = activeLifetimeTicks;
        }

        public long cooldownTicks() {
            return cooldownTicks;
        }

        public long activeLifetimeTicks() {
            return activeLifetimeTicks;
        }
    }


    /**
     * Input to select: the conditions observed for one scope, plus the campaign and mind to stamp
     * on a chosen record; frontId is the cooldown scope and may be null.
     */
    public record Conditions(UUID campaignId, UUID mindId, UUID frontId, List<Condition> present) {
        public Conditions {
            // The list is copied, so later changes to the caller's list cannot alter what select
            // sees; a null list counts as no conditions.
            present = present == null ? List.of() : List.copyOf(present);
        }

        /**
         * Takes campaign and mind from this class's fixed ids and leaves the scope null, so
         * cooldowns from such inputs are shared with every other null-scoped record.
         */
        public Conditions(List<Condition> present) {
            this(CAMPAIGN_PLACEHOLDER, MIND_PLACEHOLDER, null, present);
        }

        public static Conditions onFront(UUID campaignId, UUID mindId, UUID frontId,
                                         Condition... present) {
            return new Conditions(campaignId, mindId, frontId,
                    present == null ? List.of() : List.of(present));
        }

        /**
         * A null condition is never held.
         */
        public boolean holds(Condition condition) {
            return condition != null && present.contains(condition);
        }

        public UUID scopeId() {
            return frontId;
        }
    }

    private static final java.util.UUID CAMPAIGN_PLACEHOLDER = new java.util.UUID(0L, 0L);

    private static final java.util.UUID MIND_PLACEHOLDER = new java.util.UUID(0L, 1L);


    public record Record(UUID campaignId, UUID mindId, Kind kind, UUID frontId, long atTick,
                         List<Condition> justifiedBy) {
        /**
         * A null campaign or mind id throws; a null kind becomes SCOUTING_CONTACT, and a negative
         * tick is raised to 0.
         */
        public Record {
            Objects.requireNonNull(campaignId, "campaignId");
            Objects.requireNonNull(mindId, "mindId");
            kind = kind == null ? Kind.SCOUTING_CONTACT : kind;
            atTick = Math.max(0L, atTick);
            justifiedBy = justifiedBy == null ? List.of() : List.copyOf(justifiedBy);
        }

        public Record(UUID campaignId, UUID mindId, Kind kind, UUID frontId, long atTick) {
            this(campaignId, mindId, kind, frontId, atTick, List.of());
        }

        /**
         * A record stays active for its kind's lifetime after atTick: a FRONT_BREACH at tick 1000
         * with lifetime 600 is active through tick 1599 and inactive from 1600.
         */
        public boolean isActive(long nowTick) {
            return nowTick - atTick < activeLifetimeTicks(kind);
        }

        public UUID scopeId() {
            return frontId;
        }
    }

    /**
     * Each condition maps to exactly one kind, so only a null condition yields null.
     */
    public static Kind kindFor(Condition condition) {
        if (condition == null) return null;
        return switch (condition) {
            case CORE_SIEGE -> Kind.CORE_SIEGE;
            case CORE_FALL -> Kind.CORE_FALL;
            case SURRENDER_OFFER -> Kind.SURRENDER_OFFER;
            case RECOVERY_DEFENSE -> Kind.RECOVERY_DEFENSE;
            case CALAMITY -> Kind.CALAMITY_ARRIVAL;
            case FRONT_BREACH -> Kind.FRONT_BREACH;
            case SUPPLY_COLLAPSE -> Kind.SUPPLY_COLLAPSE;
            case SUPPLY_CONVOY -> Kind.SUPPLY_CONVOY;
            case NODE_SIEGE -> Kind.NODE_SIEGE;
            case AMBUSH_OPPORTUNITY -> Kind.AMBUSH;
            case REINFORCEMENT_ARRIVAL -> Kind.REINFORCEMENT_ARRIVAL;
            case DEFENSIVE_CONSTRUCTION -> Kind.DEFENSIVE_CONSTRUCTION;
            case SCOUTING_CONTACT -> Kind.SCOUTING_CONTACT;
        };
    }

    /**
     * A null kind uses SCOUTING_CONTACT's values, the same default the Record constructor applies.
     */
    public static long cooldownTicks(Kind kind) {
        return (kind == null ? Kind.SCOUTING_CONTACT : kind).cooldownTicks();
    }

    public static long activeLifetimeTicks(Kind kind) {
        return (kind == null ? Kind.SCOUTING_CONTACT : kind).activeLifetimeTicks();
    }

    /**
     * This is the priority used by select: Condition's declaration order, so CORE_SIEGE is tried
     * first and SCOUTING_CONTACT last.
     */
    private static final List<Condition> SEVERITY_ORDER = List.of(Condition.values());

    /**
     * Returns at most one new record per call. Example: FRONT_BREACH and NODE_SIEGE are present,
     * and a FRONT_BREACH was recorded on the same front 200 ticks ago (cooldown 400); the loop
     * skips FRONT_BREACH and returns a NODE_SIEGE record unless that kind is cooling down too.
     */
    public static Record select(Conditions conditions, List<Record> history, long nowTick) {
        if (conditions == null || conditions.present().isEmpty()) {
            return null;
        }
        List<Record> known = history == null ? List.of() : history;

        // Counts every active record in the history, whatever its scope.
        if (activeCount(known, nowTick) >= MAX_CONCURRENT_EVENTS) {
            return null;
        }

        for (Condition condition : SEVERITY_ORDER) {
            if (!conditions.holds(condition)) continue;
            Kind kind = kindFor(condition);
            if (kind == null) continue;
            UUID scope = conditions.scopeId();
            if (onCooldown(known, kind, scope, nowTick)) continue;

            // The new record lists only the condition that justified it, even if other conditions
            // also held.
            return new Record(scopeCampaign(conditions, known), scopeMind(conditions, known),
                    kind, scope, nowTick, List.of(condition));
        }
        return null;
    }

    /**
     * Matches on kind and scope only, not on campaign or mind, so two minds on one front share a
     * kind's cooldown. Example: with cooldown 400, a matching record at tick 1000 blocks the kind
     * until tick 1400.
     */
    public static boolean onCooldown(List<Record> history, Kind kind, UUID scopeId, long nowTick) {
        if (history == null || history.isEmpty() || kind == null) return false;
        long cooldown = cooldownTicks(kind);
        for (Record past : history) {
            if (past == null || past.kind() != kind) continue;
            if (!sameScope(past.scopeId(), scopeId)) continue;
            if (nowTick - past.atTick() < cooldown) return true;
        }
        return false;
    }

    public static int activeCount(List<Record> history, long nowTick) {
        if (history == null) return 0;
        int count = 0;
        for (Record past : history) {
            if (past != null && past.isActive(nowTick)) count++;
        }
        return count;
    }

    /**
     * Drops nulls, sorts newest first and keeps the first 128, returning an unmodifiable list; the
     * input list itself is left unchanged.
     */
    public static List<Record> pruneHistory(List<Record> history) {
        if (history == null || history.isEmpty()) return List.of();
        List<Record> ordered = new ArrayList<>();
        for (Record record : history) if (record != null) ordered.add(record);
        ordered.sort(HISTORY_ORDER);
        if (ordered.size() > MAX_HISTORY_ENTRIES) {
            ordered = new ArrayList<>(ordered.subList(0, MAX_HISTORY_ENTRIES));
        }
        return List.copyOf(ordered);
    }

    /**
     * reversed() applies only to the tick key. Records with equal ticks fall back to ascending
     * kind ordinal, then scope with nulls first, then campaign and mind ids, so their order is
     * fixed.
     */
    private static final java.util.Comparator<Record> HISTORY_ORDER =
            java.util.Comparator
                    .comparingLong(Record::atTick).reversed()
                    .thenComparingInt(record -> record.kind().ordinal())
                    .thenComparing(Record::scopeId,
                            java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()))
                    .thenComparing(Record::campaignId)
                    .thenComparing(Record::mindId);

    /**
     * Two null scopes count as the same scope.
     */
    private static boolean sameScope(UUID a, UUID b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Prefers the explicit id, then the first non-null record in the history's current order, then
     * the strategy rules' fallback; scopeMind below follows the same chain for the mind id.
     */
    private static UUID scopeCampaign(Conditions conditions, List<Record> history) {
        UUID explicit = conditions.campaignId();
        if (explicit != null) return explicit;
        for (Record record : history) if (record != null) return record.campaignId();
        return WarStrategyPlanRules.fallbackCampaignId();
    }

    private static UUID scopeMind(Conditions conditions, List<Record> history) {
        UUID explicit = conditions.mindId();
        if (explicit != null) return explicit;
        for (Record record : history) if (record != null) return record.mindId();
        return WarStrategyPlanRules.fallbackMindId();
    }
}
