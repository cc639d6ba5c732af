/*
 * Holds the running state of one war between two minds: the ordered pair, which side declared, the
 * current phase and its timing, a shared pressure value, and per-side attack ticks, counters,
 * exhaustion and territorial holds. Instances come only from create, which puts the pair in a
 * fixed order, so both argument orders give the same first and second mind. Per-side accessors
 * take a mind id and route it to the first or second slot. An id outside the pair reads as 0 or
 * EMPTY, and writes for it are silently dropped. Every setter clamps its input, so stored ticks,
 * counters and exhaustion are never negative.
 */
package com.sx.sporeaimod;

import java.util.Objects;
import java.util.UUID;

public final class WarCampaignRecord {
    /**
     * Immutable per-side tally. Each value is floored at zero, so new SideCounters(-3, 2, 0, 0)
     * holds (0, 2, 0, 0).
     */
    public record SideCounters(
        int unitAttacks,
        int unitKills,
        int coreAttacks,
        int coreDestructions
    ) {
        /**
         * Shared all-zero instance, used as the starting value for both sides and as the fallback
         * for a foreign mind or a null argument.
         */
        public static final SideCounters EMPTY = new SideCounters(0, 0, 0, 0);

        /**
         * The compact constructor rewrites each component before it is stored, so no instance,
         * however built, carries a negative count.
         */
        public SideCounters {
            unitAttacks = Math.max(0, unitAttacks);
            unitKills = Math.max(0, unitKills);
            coreAttacks = Math.max(0, coreAttacks);
            coreDestructions = Math.max(0, coreDestructions);
        }
    }

    /**
     * Set only through create, and always the side whose UUID string sorts first; neither id is
     * ever null.
     */
    private final UUID firstMindId;
    private final UUID secondMindId;
    /**
     * May be null, since create accepts a missing declarer; when it is set, it is one of the two
     * pair ids.
     */
    private final UUID declaringMindId;
    private final long startTick;
    private WarPhase phase;
    private long phaseStartTick;
    /**
     * Zero means no meaningful combat has been recorded yet.
     */
    private long lastMeaningfulCombatTick;
    private double pressure;
    private long lastPhaseChangeTick;
    /**
     * Last tick each side applied unit attack pressure, kept apart so one side's activity does not
     * reset the other's.
     */
    private long firstUnitAttackPressureTick;
    private long secondUnitAttackPressureTick;
    private SideCounters firstSideCounters;
    private SideCounters secondSideCounters;
    private int firstExhaustion;
    private int secondExhaustion;
    private long firstTerritorialHoldSince;
    private long secondTerritorialHoldSince;
    private long lastBackgroundResolutionTick;

    /**
     * Starts every campaign in MOBILIZATION with zero pressure and empty per-side state, and
     * backdates the phase timers to the clamped start tick.
     */
    private WarCampaignRecord(
        UUID firstMindId,
        UUID secondMindId,
        UUID declaringMindId,
        long startTick
    ) {
        this.firstMindId = Objects.requireNonNull(firstMindId, "firstMindId");
        this.secondMindId = Objects.requireNonNull(secondMindId, "secondMindId");
        this.declaringMindId = declaringMindId;
        // A negative start becomes 0, and the phase start and last phase change are copied from
        // this clamped value rather than from the raw argument.
        this.startTick = Math.max(0L, startTick);
        this.phase = WarPhase.MOBILIZATION;
        this.phaseStartTick = this.startTick;
        this.lastMeaningfulCombatTick = 0L;
        this.pressure = 0.0D;
        this.lastPhaseChangeTick = this.startTick;
        this.firstUnitAttackPressureTick = 0L;
        this.secondUnitAttackPressureTick = 0L;
        this.firstSideCounters = SideCounters.EMPTY;
        this.secondSideCounters = SideCounters.EMPTY;
        this.firstExhaustion = 0;
        this.secondExhaustion = 0;
        this.firstTerritorialHoldSince = 0L;
        this.secondTerritorialHoldSince = 0L;
        this.lastBackgroundResolutionTick = 0L;
    }

    public static WarCampaignRecord create(
        UUID first,
        UUID second,
        UUID declaringMindId,
        long now
    ) {
        // Checks the pair before ordering it, so a null or repeated id fails here with a message
        // instead of failing in the constructor.
        if (first == null || second == null || first.equals(second)) {
            throw new IllegalArgumentException("war campaign requires two distinct MindIds");
        }
        // Orders the pair by comparing UUID strings, not by UUID.compareTo. For ids whose strings
        // begin "1..." and "9...", the "1..." id becomes first whichever argument it came in as.
        UUID canonicalFirst = first.toString().compareTo(second.toString()) <= 0 ? first : second;
        // The second slot gets whichever argument was not chosen as first; the two ids are known
        // to be distinct at this point.
        UUID canonicalSecond = canonicalFirst.equals(first) ? second : first;
        // A null declarer is allowed, but a non-null declarer must be one of the two minds.
        if (declaringMindId != null
            && !declaringMindId.equals(canonicalFirst)
            && !declaringMindId.equals(canonicalSecond)) {
            throw new IllegalArgumentException("declaring MindId must belong to the campaign pair");
        }
        return new WarCampaignRecord(canonicalFirst, canonicalSecond, declaringMindId, now);
    }

    public UUID firstMindId() {
        return firstMindId;
    }

    public UUID secondMindId() {
        return secondMindId;
    }

    public UUID declaringMindId() {
        return declaringMindId;
    }

    public long startTick() {
        return startTick;
    }

    public WarPhase phase() {
        return phase;
    }

    public long phaseStartTick() {
        return phaseStartTick;
    }

    public long lastMeaningfulCombatTick() {
        return lastMeaningfulCombatTick;
    }

    public double pressure() {
        return pressure;
    }

    public long lastPhaseChangeTick() {
        return lastPhaseChangeTick;
    }

    public void setPhase(WarPhase phase) {
        // A null phase is stored as MOBILIZATION, so phase() never returns null.
        this.phase = phase == null ? WarPhase.MOBILIZATION : phase;
    }

    public void setPhaseStartTick(long phaseStartTick) {
        this.phaseStartTick = Math.max(0L, phaseStartTick);
    }

    public void setLastMeaningfulCombatTick(long lastMeaningfulCombatTick) {
        this.lastMeaningfulCombatTick = Math.max(0L, lastMeaningfulCombatTick);
    }

    public void setPressure(double pressure) {
        // NaN and infinities become 0 and negative values are raised to 0. There is no upper
        // bound.
        this.pressure = Double.isFinite(pressure) ? Math.max(0.0D, pressure) : 0.0D;
    }

    public void setLastPhaseChangeTick(long lastPhaseChangeTick) {
        this.lastPhaseChangeTick = Math.max(0L, lastPhaseChangeTick);
    }

    /** Returns the last tick when this side applied unit attack pressure (0 for a foreign mind). */
    public long lastUnitAttackPressureTick(UUID mindId) {
        if (firstMindId.equals(mindId)) {
            return firstUnitAttackPressureTick;
        }
        if (secondMindId.equals(mindId)) {
            return secondUnitAttackPressureTick;
        }
        return 0L;
    }

    /**
     * A tick is stored only for a mind in the pair; any other id, including null, leaves both
     * fields unchanged.
     */
    public void setLastUnitAttackPressureTick(UUID mindId, long tick) {
        long safeTick = Math.max(0L, tick);
        if (firstMindId.equals(mindId)) {
            firstUnitAttackPressureTick = safeTick;
        } else if (secondMindId.equals(mindId)) {
            secondUnitAttackPressureTick = safeTick;
        }
    }

    /** Returns the counters owned by one side in this campaign, or EMPTY for a foreign mind. */
    public SideCounters sideCounters(UUID mindId) {
        if (firstMindId.equals(mindId)) {
            return firstSideCounters;
        }
        if (secondMindId.equals(mindId)) {
            return secondSideCounters;
        }
        return SideCounters.EMPTY;
    }

    public void setSideCounters(UUID mindId, SideCounters counters) {
        // Null counters become EMPTY, so sideCounters never returns null for a pair member.
        SideCounters safe = counters == null ? SideCounters.EMPTY : counters;
        if (firstMindId.equals(mindId)) {
            firstSideCounters = safe;
        } else if (secondMindId.equals(mindId)) {
            secondSideCounters = safe;
        }
    }

    /** Returns the exhaustion owned by one side (0 for a foreign mind). */
    public int exhaustion(UUID mindId) {
        if (firstMindId.equals(mindId)) {
            return firstExhaustion;
        }
        if (secondMindId.equals(mindId)) {
            return secondExhaustion;
        }
        return 0;
    }

    public void setExhaustion(UUID mindId, int value) {
        // Bounded to 0..1,000,000: 2,000,000 is stored as 1,000,000 and -5 as 0.
        int safe = Math.max(0, Math.min(1_000_000, value));
        if (firstMindId.equals(mindId)) {
            firstExhaustion = safe;
        } else if (secondMindId.equals(mindId)) {
            secondExhaustion = safe;
        }
    }

    /** Returns when this side started its territorial hold (0 = not holding). */
    public long territorialHoldSince(UUID mindId) {
        if (firstMindId.equals(mindId)) {
            return firstTerritorialHoldSince;
        }
        if (secondMindId.equals(mindId)) {
            return secondTerritorialHoldSince;
        }
        return 0L;
    }

    public void setTerritorialHoldSince(UUID mindId, long tick) {
        // Storing 0 marks the side as not holding, so a negative tick also ends up meaning "not
        // holding".
        long safe = Math.max(0L, tick);
        if (firstMindId.equals(mindId)) {
            firstTerritorialHoldSince = safe;
        } else if (secondMindId.equals(mindId)) {
            secondTerritorialHoldSince = safe;
        }
    }

    public long lastBackgroundResolutionTick() {
        return lastBackgroundResolutionTick;
    }

    public void setLastBackgroundResolutionTick(long tick) {
        // Floored at 0; the field starts at 0 and no other method in this class changes it.
        lastBackgroundResolutionTick = Math.max(0L, tick);
    }
}
