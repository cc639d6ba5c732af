/*
 * Defers nutrient rewards for conflict kills. At highest priority on a death, it records which
 * minds the killer and victim units belong to if the kill qualifies. On a later server tick it
 * re-runs the same check and, if the death still stands with the same attribution, has
 * HiveWorldData absorb the kill. Pending records sit in one static list shared by all three
 * handlers, each tagged with its server, and are dropped when that server stops.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindConflictAbsorptionRuntime {
    /**
     * Record equality compares both ids, which is how a later tick confirms the attribution is
     * unchanged.
     */
    private record Attribution(UUID killerMind, UUID victimMind) {
    }

    /**
     * Keeps the event object to re-examine it later; tick is the overworld game time at death.
     */
    private record Pending(MinecraftServer server, LivingDeathEvent event, Attribution attribution, long tick) {
    }

    private static final List<Pending> PENDING = new ArrayList<>();

    private MindConflictAbsorptionRuntime() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        // Deaths outside a server level are ignored.
        if (!(event.getEntity().level() instanceof ServerLevel serverLevel)) {
            return;
        }
        Attribution attribution = eligible(event, serverLevel);
        if (attribution == null) {
            return;
        }
        // Re-checked on a later tick, so a death that is cancelled or undone grants nothing.
        PENDING.add(new Pending(serverLevel.getServer(), event, attribution,
                serverLevel.getServer().overworld().getGameTime()));
    }

    /**
     * Returns null when the config disables the system, the reward or cap is not positive, either
     * side is not a unit, the affiliations are missing or equal, or the rules reject the kill.
     */
    private static Attribution eligible(LivingDeathEvent event, ServerLevel serverLevel) {
        if (!HiveConfig.ENABLE_MIND_CONFLICT_SYSTEM.get()
                || HiveConfig.CONFLICT_KILL_NUTRIENTS.get() <= 0
                || HiveConfig.CONFLICT_KILL_NUTRIENT_CAP.get() <= 0) {
            return null;
        }
        Entity attacker = MindCombatSourceResolver.resolve(event.getSource());
        Entity victim = event.getEntity();
        // A unit is a spore mob that is not itself a mind entity.
        boolean attackerIsUnit = attacker instanceof Mob
                && HiveBrain.isSporeEntity(attacker)
                && !MindIdentityManager.isMindEntity(attacker);
        boolean victimIsUnit = victim instanceof Mob
                && HiveBrain.isSporeEntity(victim)
                && !MindIdentityManager.isMindEntity(victim);
        if (!attackerIsUnit || !victimIsUnit) {
            return null;
        }
        UUID killerMind = MindAffiliationManager.getAffiliatedMindId(attacker);
        UUID victimMind = MindAffiliationManager.getAffiliatedMindId(victim);
        if (killerMind == null || victimMind == null || killerMind.equals(victimMind)) {
            return null;
        }
        HiveWorldData hive = HiveWorldData.get(serverLevel.getServer().overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(serverLevel.getServer().overworld());
        // Both unit flags are passed as true because the checks above already passed; killer
        // status comes from the overworld's data.
        boolean eligible = MindConflictAbsorptionRules.eligible(killerMind, victimMind,
                MindConflictManager.relationState(serverLevel, killerMind, victimMind), true, true,
                hive.getKnownMindIds().contains(killerMind), multi.isArchived(killerMind),
                hive.isPermanentlyDead(killerMind), event.isCanceled());
        return eligible ? new Attribution(killerMind, victimMind) : null;
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();
        Iterator<Pending> iterator = PENDING.iterator();
        while (iterator.hasNext()) {
            Pending pending = iterator.next();
            // An entry waits until game time has passed its recorded tick; entries from another
            // server are left alone.
            if (pending.server() != server || now <= pending.tick()) {
                continue;
            }
            // An entry is removed before its checks, so it is processed once whatever the outcome.
            iterator.remove();
            LivingDeathEvent livingDeath = pending.event();
            // Nothing is granted if the death was canceled, the entity is no longer dead or dying,
            // or it left the server level.
            if (livingDeath.isCanceled()
                    || !livingDeath.getEntity().isDeadOrDying()
                    || !(livingDeath.getEntity().level() instanceof ServerLevel level)) {
                continue;
            }
            Attribution current = eligible(livingDeath, level);
            // A changed affiliation or relation, or a null attribution from a now ineligible kill,
            // grants nothing.
            if (!pending.attribution().equals(current)) {
                continue;
            }

            HiveWorldData hive = HiveWorldData.get(server.overworld());
            // The victim's persistent data is passed as the per-victim tag, along with the current
            // config values.
            hive.absorbConflictKill(current.killerMind(), livingDeath.getEntity().getPersistentData(), now,
                    HiveConfig.CONFLICT_KILL_NUTRIENTS.get(),
                    HiveConfig.CONFLICT_KILL_NUTRIENT_CAP.get(),
                    HiveConfig.CONFLICT_KILL_NUTRIENT_WINDOW_SECONDS.get());
        }
    }

    @SubscribeEvent
    public static void onStop(ServerStoppedEvent event) {
        // Releases this server's entries, which hold references to the server and its events.
        PENDING.removeIf(pending -> pending.server() == event.getServer());
    }
}
