/*
 * Holds the relationship between one unordered pair of distinct mind IDs: an attitude and a
 * jealousy value for each direction, a tension and a territorial pressure shared by both, a state
 * with its tick timestamps, and at most five major events. The create factory stores the pair in a
 * fixed order, so both orderings of the same two IDs give the same first and second IDs. The
 * directional getters and setters map a (from, to) pair onto the matching field through direction,
 * and the package-private threshold checks read both directions at once.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** 存储唯一无序 MindId 对的关系状态、重大事件历史，以及双方的单向评价。 */
public final class MindRelationRecord {

    /**
     * Cap on retained major events; addMajorEvent drops the lowest-ordered entries beyond it.
     */
    private static final int MAX_MAJOR_EVENTS = 5;
    /**
     * Total order that keeps events sorted: by game time, then reason, then the source, target and
     * player IDs compared as strings; uuidKey lets null IDs take part without throwing.
     */
    private static final Comparator<MajorRelationEvent> MAJOR_EVENT_ORDER = Comparator
            .comparingLong(MajorRelationEvent::gameTime)
            .thenComparing(MajorRelationEvent::reason)
            .thenComparing(event -> uuidKey(event.sourceMindId()))
            .thenComparing(event -> uuidKey(event.targetMindId()))
            .thenComparing(event -> uuidKey(event.playerId()));

    /**
     * The string form of firstMindId never sorts after that of secondMindId, because create
     * enforces this ordering.
     */
    private final UUID firstMindId;
    private final UUID secondMindId;

    /** 单向评价：first→second 与 second→first 分别保存。 */
    private double attitudeFirstToSecond;
    private double attitudeSecondToFirst;
    /**
     * Jealousy is clamped to 0..100 by setJealousyToward, while attitude ranges over -100..100.
     */
    private double jealousyFirstToSecond;
    private double jealousySecondToFirst;

    /**
     * Both minds share tension and territorial pressure, and their setters clamp these to 0..100.
     */
    private double tension;
    private double territorialPressure;
    private MindRelationState state = MindRelationState.NEUTRAL;
    /**
     * The setters floor these tick fields at 0; belowHostileSince and neutralCandidateSince are
     * the exceptions.
     */
    private long lastHostileTick;
    private long lastStateChangeTick;
    private long warQualifiedUntil;
    /**
     * These two fields start at -1 rather than 0, and their setters store any value unchanged, so
     * a negative value can be written back.
     */
    private long belowHostileSince = -1L;
    private long neutralCandidateSince = -1L;
    private long truceUntil;
    /**
     * Stays sorted by MAJOR_EVENT_ORDER and never holds more than MAX_MAJOR_EVENTS entries;
     * callers only get an immutable copy.
     */
    private final List<MajorRelationEvent> majorEvents = new ArrayList<>();

    private MindRelationRecord(UUID firstMindId, UUID secondMindId) {
        this.firstMindId = firstMindId;
        this.secondMindId = secondMindId;
    }

    /**
     * Rejects nulls and identical IDs, then orders the pair by UUID string. Example: if a's string
     * sorts before b's, create(b, a) yields first=a and second=b, the same as create(a, b).
     */
    public static MindRelationRecord create(UUID first, UUID second) {
        Objects.requireNonNull(first, "first");
        Objects.requireNonNull(second, "second");
        if (first.equals(second)) {
            throw new IllegalArgumentException("relation requires two different MindIds");
        }
        return first.toString().compareTo(second.toString()) <= 0
                ? new MindRelationRecord(first, second)
                : new MindRelationRecord(second, first);
    }

    public UUID firstMindId() {
        return firstMindId;
    }

    public UUID secondMindId() {
        return secondMindId;
    }

    /**
     * Throws IllegalArgumentException unless from and to are exactly this pair in one of its two
     * directions.
     */
    public double attitudeToward(UUID from, UUID to) {
        int direction = direction(from, to);
        return direction > 0 ? attitudeFirstToSecond : attitudeSecondToFirst;
    }

    public void setAttitudeToward(UUID from, UUID to, double value) {
        int direction = direction(from, to);
        if (direction > 0) {
            // Clamped to -100..100, so setting 150 stores 100 and setting -120 stores -100.
            attitudeFirstToSecond = clamp(value, -100.0D, 100.0D);
        } else {
            attitudeSecondToFirst = clamp(value, -100.0D, 100.0D);
        }
    }

    public double jealousyToward(UUID from, UUID to) {
        int direction = direction(from, to);
        return direction > 0 ? jealousyFirstToSecond : jealousySecondToFirst;
    }

    public void setJealousyToward(UUID from, UUID to, double value) {
        int direction = direction(from, to);
        if (direction > 0) {
            jealousyFirstToSecond = clamp(value, 0.0D, 100.0D);
        } else {
            jealousySecondToFirst = clamp(value, 0.0D, 100.0D);
        }
    }

    /**
     * True if either direction is at or below the threshold; allAttitudesAbove instead needs both
     * directions strictly above it.
     */
    boolean hasAttitudeAtOrBelow(double threshold) {
        return attitudeFirstToSecond <= threshold || attitudeSecondToFirst <= threshold;
    }

    boolean allAttitudesAbove(double threshold) {
        return attitudeFirstToSecond > threshold && attitudeSecondToFirst > threshold;
    }

    /**
     * True if either direction reaches the threshold; allJealousyBelow needs both directions
     * strictly below it.
     */
    boolean hasJealousyAtOrAbove(double threshold) {
        return jealousyFirstToSecond >= threshold || jealousySecondToFirst >= threshold;
    }

    boolean allJealousyBelow(double threshold) {
        return jealousyFirstToSecond < threshold && jealousySecondToFirst < threshold;
    }

    public double tension() {
        return tension;
    }

    public void setTension(double value) {
        tension = clamp(value, 0.0D, 100.0D);
    }

    public double territorialPressure() {
        return territorialPressure;
    }

    public void setTerritorialPressure(double value) {
        territorialPressure = clamp(value, 0.0D, 100.0D);
    }

    public MindRelationState state() {
        return state;
    }

    public void setState(MindRelationState value) {
        // A null value falls back to NEUTRAL, so state is never null.
        state = value == null ? MindRelationState.NEUTRAL : value;
    }

    public long lastHostileTick() {
        return lastHostileTick;
    }

    public void setLastHostileTick(long value) {
        // Negative ticks are stored as 0.
        lastHostileTick = Math.max(0L, value);
    }

    public long lastStateChangeTick() {
        return lastStateChangeTick;
    }

    public void setLastStateChangeTick(long value) {
        lastStateChangeTick = Math.max(0L, value);
    }

    public long warQualifiedUntil() {
        return warQualifiedUntil;
    }

    public void setWarQualifiedUntil(long value) {
        warQualifiedUntil = Math.max(0L, value);
    }

    public long belowHostileSince() {
        return belowHostileSince;
    }

    public void setBelowHostileSince(long value) {
        belowHostileSince = value;
    }

    public long neutralCandidateSince() {
        return neutralCandidateSince;
    }

    public void setNeutralCandidateSince(long value) {
        neutralCandidateSince = value;
    }

    public long truceUntil() {
        return truceUntil;
    }

    public void setTruceUntil(long value) {
        truceUntil = Math.max(0L, value);
    }

    /**
     * Null is ignored. After each insert the list is re-sorted and trimmed from the front.
     * Example: with five events at times 10 to 50, adding one at time 5 sorts it first and it is
     * dropped at once, while adding one at time 60 evicts the event at time 10.
     */
    public void addMajorEvent(MajorRelationEvent event) {
        if (event == null) {
            return;
        }
        majorEvents.add(event);
        majorEvents.sort(MAJOR_EVENT_ORDER);
        while (majorEvents.size() > MAX_MAJOR_EVENTS) {
            majorEvents.remove(0);
        }
    }

    public List<MajorRelationEvent> majorEvents() {
        // An unmodifiable snapshot, so callers cannot get around the sort and the cap.
        return List.copyOf(majorEvents);
    }

    /**
     * Returns 1 for first to second and -1 for second to first; any other combination, including
     * null arguments, throws.
     */
    private int direction(UUID from, UUID to) {
        if (firstMindId.equals(from) && secondMindId.equals(to)) {
            return 1;
        }
        if (secondMindId.equals(from) && firstMindId.equals(to)) {
            return -1;
        }
        throw new IllegalArgumentException("direction does not match relation pair");
    }

    private static String uuidKey(UUID value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Caps the value at max, then floors it at min.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
