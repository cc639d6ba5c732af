/*
 * Handles a raid scout's entrance and exit. enter starts the entrance animation when the mob
 * supports it. retire freezes the mob and stores a departure tick in its persistent data, keeping
 * the earliest tick stored. tick starts the departure animation once that tick arrives.
 * retireAfterFailure sets vigil to true only when the failure departure time lies after the
 * current game time.
 */
package com.sx.sporeaimod;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Schedules and triggers the departure of raid scouts. */
public final class WarCoreRaidScoutLifecycle {
    /**
     * Persistent-data key holding the game tick at which the scout should leave.
     */
    public static final String EXIT_AT = "spore_ai_raid_scout_exit_at";

    private WarCoreRaidScoutLifecycle() {
    }

    public static boolean enter(Mob candidate) {
        if (candidate instanceof WarCoreRaidScoutAnimation animation) {
            animation.spore_ai$beginEntrance();
            return true;
        }
        return false;
    }

    public static void retireAfterFailure(
            Entity candidate, long startedAt, WarCoreRaidEndReason reason) {
        if (candidate == null) return;
        long departureAt = WarCoreRaidVigilRules.failureDepartureAt(
                startedAt, candidate.level().getGameTime(), reason);
        retire(candidate, startedAt, departureAt > candidate.level().getGameTime());
    }

    public static void retire(Entity candidate, long startedAt, boolean vigil) {
        if (!(candidate instanceof Mob scout) || !scout.isAlive()) return;
        long now = scout.level().getGameTime();
        long departureAt = WarCoreRaidVigilRules.departureAt(startedAt, now, vigil);
        CompoundTag tag = scout.getPersistentData();
        // Keeps the earliest departure, so a repeated retire can bring the exit closer but never
        // delay it.
        if (!tag.contains(EXIT_AT) || departureAt < tag.getLong(EXIT_AT)) {
            tag.putLong(EXIT_AT, departureAt);
        }
        scout.setTarget(null);
        scout.getNavigation().stop();
        // Disabling AI keeps the scout still, with no target, until it departs.
        scout.setNoAi(true);
        // Ticks at once so that a departure already due starts on this call.
        tick(scout);
    }

    public static boolean departing(Entity candidate) {
        CompoundTag tag = candidate.getPersistentData();
        return tag.contains(EXIT_AT) && candidate.level().getGameTime() >= tag.getLong(EXIT_AT);
    }

    public static void tick(Mob scout) {
        if (!(scout.level() instanceof ServerLevel) || !scout.isAlive()) return;
        CompoundTag tag = scout.getPersistentData();
        // Only mobs tagged with a raid task UUID depart; an exit tick on any other mob is ignored
        // here.
        if (!tag.hasUUID("spore_ai_core_raid_task")) return;
        // Departure does not start while the scout is still emerging; a later tick retries.
        if (departing(scout) && scout instanceof WarCoreRaidScoutAnimation animation
                && !animation.spore_ai$emerging()) {
            animation.spore_ai$beginDeparture();
        }
    }
}
