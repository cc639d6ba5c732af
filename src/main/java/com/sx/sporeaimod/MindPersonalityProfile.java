/*
 * Holds seven personality scores, each clamped into 0–100 when the record is built, and supplies a
 * fixed default profile.
 */
package com.sx.sporeaimod;

public record MindPersonalityProfile(
        int yandere,
        int tsundere,
        int aloof,
        int gentle,
        int sharpTongue,
        int dominant,
        int fungalTone
) {
    public MindPersonalityProfile {
        yandere = clamp(yandere);
        tsundere = clamp(tsundere);
        aloof = clamp(aloof);
        gentle = clamp(gentle);
        sharpTongue = clamp(sharpTongue);
        dominant = clamp(dominant);
        fungalTone = clamp(fungalTone);
    }

    public static MindPersonalityProfile canonicalDefault() {
        return new MindPersonalityProfile(85, 35, 15, 40, 25, 20, 60);
    }

    /**
     * Limits a score to 0–100, for example 150 becomes 100 and -3 becomes 0.
     */
    public static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }
}
