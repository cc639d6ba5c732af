package com.sx.sporeaimod;

/**
 * Reasons for a mind to reconsider its war strategy, ordered by priority.
 */
public enum WarStrategyTrigger {
    PLAYER_ORDER(100),
    CORE_LOSS(80),
    CAMPAIGN_PHASE_CHANGE(70),
	/** The counterpart is offering peace terms or capitulation. */
	SURRENDER_OR_TRUCE(65),
    FRONT_BREACH(50),
    TERRITORY_CHANGE(45),
    CASUALTY_THRESHOLD(40),
    MANUAL_RECONSIDERATION(30),
    AUTONOMOUS_EXPIRY(10);

    private final int priority;

    WarStrategyTrigger(int priority) {
        this.priority = priority;
    }

    public int priority() {
        return priority;
    }

    public boolean outranks(WarStrategyTrigger other) {
        if (other == null) return true;
        return priority > other.priority;
    }

    public boolean isCritical() {
        return this == PLAYER_ORDER
                || this == CORE_LOSS
                || this == CAMPAIGN_PHASE_CHANGE
				|| this == SURRENDER_OR_TRUCE;
    }
}
