/*
 * Holds one immutable happening for the hive: its type, the game time, a description, an intensity
 * and an urgent flag. The constructor clears the urgent flag for four frequently repeated
 * automatic types, no matter what the caller passes in. toPromptLine renders the event as its type
 * name in brackets followed by the description, for example "[PLAYER_DIED] fell".
 */
package com.sx.sporeaimod;

public final class HiveEvent {
    public enum Type {
        PLAYER_CHAT,
        PLAYER_GOT_ADVANCEMENT,
        PLAYER_UNLOCKED_RECIPE,
        PLAYER_OBTAINED_ITEM,
        PLAYER_BUILDING,
        PLAYER_LOW_HEALTH,
        PLAYER_DIED,
        PLAYER_ENTERED_HIVE,
        PLAYER_LEFT_HIVE,
        PLAYER_KILLED_SPORE,
        PLAYER_KILLED_POWERFUL_SPORE,
        PLAYER_RUNNING,
        PLAYER_IGNORING_HIVE,
        PROTO_DAMAGED,
        PROTO_HEAVILY_DAMAGED,
        PROTO_DIED,
        OTHER
    }

    private final Type type;
    private final long gameTime;
    private final String description;
    private final int intensity;
    private final boolean urgent;

    public HiveEvent(Type type, long gameTime, String description, int intensity, boolean urgent) {
        this.type = type;
        this.gameTime = gameTime;
        this.description = description;
        this.intensity = intensity;
        // For PLAYER_RUNNING, PLAYER_BUILDING, PLAYER_LOW_HEALTH and PROTO_DAMAGED, urgent is
        // always false even when true is passed in; every other type keeps the caller's value.
        this.urgent = urgent && !isHighFrequencyAutomaticSignal(type);
    }

    public Type type() { return type; }
    public long gameTime() { return gameTime; }
    public String description() { return description; }
    public int intensity() { return intensity; }
    public boolean urgent() { return urgent; }

    public String toPromptLine() {
        return "[" + type.name() + "] " + description;
    }

    /**
     * These four types are the only ones treated as high-frequency; PROTO_HEAVILY_DAMAGED and
     * PLAYER_DIED are not in the list, so they can still be urgent.
     */
    private static boolean isHighFrequencyAutomaticSignal(Type type) {
        return type == Type.PLAYER_RUNNING
                || type == Type.PLAYER_BUILDING
                || type == Type.PLAYER_LOW_HEALTH
                || type == Type.PROTO_DAMAGED;
    }
}
