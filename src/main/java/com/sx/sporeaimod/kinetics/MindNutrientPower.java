/*
 * Links one exact mind id to a nutrient Account. It turns the mind's balance into stress capacity
 * and pays for load by deducting from the account. The Factory interface describes binding a mind
 * id and an account into an instance.
 */
package com.sx.sporeaimod.kinetics;

import java.util.Objects;
import java.util.UUID;

public final class MindNutrientPower {
    public record Settings(double stressPerNutrient, double minimumStressSU, double maxStressSU) {
        public Settings {
            // The minimum must be at least 256 and no more than the maximum, and the ratio must be
            // finite and non-negative.
            if (!Double.isFinite(stressPerNutrient)
                    || stressPerNutrient < 0.0
                    || !Double.isFinite(minimumStressSU)
                    || minimumStressSU < 256.0
                    || !Double.isFinite(maxStressSU)
                    || maxStressSU < minimumStressSU) {
                throw new IllegalArgumentException("Require finite ratio >= 0 and 256 <= minimum SU <= maximum SU");
            }
        }
    }

    public interface Account {
        int points(UUID mindId);

        boolean tryDeduct(UUID mindId, int amount);
    }

    @FunctionalInterface
    public interface Factory {
        MindNutrientPower bind(UUID exactMindId, Account account);
    }

    private final UUID mindId;
    private final Account account;

    public MindNutrientPower(UUID mindId, Account account) {
        this.mindId = Objects.requireNonNull(mindId, "An exact bound MindId is required");
        this.account = Objects.requireNonNull(account, "account");
    }

    public double capacitySU(Settings settings) {
        Objects.requireNonNull(settings, "settings");
        // A negative balance counts as 0. Example: 300 points at a ratio of 4 gives 1200, which is
        // then clamped into the minimum to maximum range.
        double scaled = Math.max(0, account.points(mindId)) * settings.stressPerNutrient();
        // The minimum applies even at zero points, so the capacity is never below 256.
        return Math.max(settings.minimumStressSU(), Math.min(settings.maxStressSU(), scaled));
    }

    public boolean tryConsume(int requestedAmount) {
        // Zero succeeds without touching the account, and a negative request fails.
        return requestedAmount >= 0 && (requestedAmount == 0 || account.tryDeduct(mindId, requestedAmount));
    }
}
