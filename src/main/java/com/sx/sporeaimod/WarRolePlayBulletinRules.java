package com.sx.sporeaimod;

import java.util.UUID;

/**
 * Composes a short in-voice chat line for a mind's intended war action.
 *
 * <p>A bulletin is emitted only when the plan's action has a line, the mind's personality profile is
 * not the canonical default, and the minimum interval since the previous bulletin has elapsed. The
 * line is capped at {@link #MAX_TEXT_LENGTH} characters.
 */
public final class WarRolePlayBulletinRules {
    /** Maximum text length for a single chat bulletin. */
    public static final int MAX_TEXT_LENGTH = 160;

    /** Minimum number of ticks between consecutive bulletins from the same mind. */
    public static final int DEFAULT_MIN_INTERVAL_TICKS = 20 * 10;

    private WarRolePlayBulletinRules() {}

    /**
     * Inputs needed to gate a bulletin. {@code lastBulletinTick} is null when none has been sent
     * yet.
     */
    public record Input(
            UUID mindId,
            WarStrategyPlan plan,
            MindPersonalityProfile personality,
            long nowTick,
            Long lastBulletinTick,
            long minIntervalTicks
    ) {
    }

    /**
     * A composed bulletin: the speaking mind, the action it refers to, and the chat text.
     */
    public record Bulletin(UUID mindId, WarStrategyAction action, String text) {
    }

    /**
     * Returns true when the mind is eligible to speak now (no previous bulletin, or the interval
     * has elapsed).
     */
    public static boolean isDue(Input input) {
        if (input == null) {
            return false;
        }
        if (input.lastBulletinTick() == null) {
            return true;
        }
        long delta = input.nowTick() - input.lastBulletinTick();
        return delta >= input.minIntervalTicks();
    }

    /**
     * Compose a bulletin. Returns null when:
     *
     * <ul>
     * <li>the next bulletin is not due yet,</li>
     * <li>the plan or personality is missing,</li>
     * <li>the action has no line, or</li>
     * <li>the personality profile is still canonical.</li>
     * </ul>
     */
    public static Bulletin compose(Input input) {
        if (input == null || !isDue(input)) {
            return null;
        }
        if (input.plan() == null || input.personality() == null) {
            return null;
        }
        String line = composeLine(input.plan().action(), input.personality());
        if (line == null) {
            return null;
        }
        return new Bulletin(input.mindId(), input.plan().action(), truncate(line));
    }

    /**
     * Returns the player-facing line for an intended action, or null when the action has none or the
     * personality is the canonical default.
     */
    private static String composeLine(WarStrategyAction action, MindPersonalityProfile personality) {
        if (action == null) {
            return null;
        }
        if (personality.equals(MindPersonalityProfile.canonicalDefault())) {
            return null;
        }
        return switch (action) {
            case RECONNOITER -> "I will see for myself.";
            case FORTIFY -> "Hold the line.";
            case REINFORCE -> "Send what we have.";
            case BUILD_OUTPOST -> "Build it and they will come.";
            case BUILD_RESOURCE_NODE -> "Build it and they will come.";
            case ASSAULT_FRONT -> "Forward.";
            case CORE_RAID -> null;
            case FLANK_SUPPLY -> "Cut their supply.";
            case RETREAT_REGROUP -> "Fall back. Regroup.";
            case CONSERVE_RESOURCES -> "Hold what we have.";
            case PROTECT_RECOVERY -> "Guard the recovery.";
            case SIEGE_CORE -> "Take the core.";
            case COMMIT_CALAMITY -> "Burn it.";
            case SEEK_TRUCE -> "Open a parley.";
            case ACCEPT_SURRENDER -> "They yield.";
            case LAST_STAND -> "No further.";
            case FEINT -> "Make them look the wrong way.";
        };
    }

    private static String truncate(String line) {
        if (line == null) {
            return null;
        }
        if (line.length() <= MAX_TEXT_LENGTH) {
            return line;
        }
        return line.substring(0, MAX_TEXT_LENGTH);
    }
}
