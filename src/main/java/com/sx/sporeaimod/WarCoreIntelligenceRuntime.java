/*
 * Turns sightings of enemy core mobs by Mind-aligned mobs into war observation records. On each
 * post-tick of a living server-side mob, a stagger check lets each mob scan about once every 40
 * ticks. The mob's Mind is then resolved, and a shared counter caps the mobs that scan in one
 * overworld game tick at 16. Each scan inspects up to 8 nearby candidate cores and writes one
 * observation per source, target and dimension, keeping the earliest first-seen tick. The two
 * static counters are reset when the server starts.
 */
package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Records enemy cores seen by loaded Mind-affiliated mobs as war observations.
 *
 * <p>Scans are staggered per mob and capped per server tick; only cores in line of sight within loaded
 * bounds of an active campaign are recorded.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class WarCoreIntelligenceRuntime {
    /**
     * Overworld game time that the scans counter belongs to; Long.MIN_VALUE means no scan has
     * happened since the last reset.
     */
    private static long lastTick = Long.MIN_VALUE;
    private static int scans;
    private WarCoreIntelligenceRuntime() {}

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        lastTick = Long.MIN_VALUE;
        scans = 0;
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        // Stagger filter: a mob scans only when tickCount plus entity id is a multiple of 40, so
        // mobs spread over different ticks (tickCount 38 with id 2 gives 40, which scans). Mobs
        // already tagged with a core raid task are skipped.
        if (!(event.getEntity() instanceof Mob observer) || !observer.isAlive()
                || !(observer.level() instanceof ServerLevel level) || !level.getServer().isSameThread()
                || Math.floorMod(observer.tickCount + observer.getId(), 40) != 0
                || observer.getPersistentData().hasUUID("spore_ai_core_raid_task")) return;
        UUID source = MindAffiliationManager.getAffiliatedMindId(observer);
        // With no affiliation, the mob's own Mind id is used as the observing side.
        if (source == null) source = MindIdentityManager.peekMindId(observer);
        if (source == null) return;
        MultiMindWorldData state = MultiMindWorldData.get(level.getServer().overworld());
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        if (!WarCoreRaidService.live(hive, state, source)) return;
        long now = level.getServer().overworld().getGameTime();
        // The counter restarts whenever overworld time advances, so the cap of 16 is shared by
        // every dimension within one game tick.
        if (now != lastTick) { lastTick = now; scans = 0; }
        if (scans >= 16) return;
        scans++;
        int checked = 0;
        // The inflated box is a cube of 32 blocks each way; the squared-distance test against 1024
        // (32 squared) below narrows it to a sphere.
        for (Mob core : level.getEntitiesOfClass(Mob.class, observer.getBoundingBox().inflate(32.0),
                entity -> entity.isAlive() && "spore:proto".equals(BuiltInRegistries.ENTITY_TYPE
                        .getKey(entity.getType()).toString()))) {
            // Candidates are counted before filtering, so rejected cores also use up the limit of
            // 8.
            if (++checked > 8) break;
            UUID target = MindIdentityManager.peekMindId(core);
            if (target == null || target.equals(source) || observer.distanceToSqr(core) > 1024.0
                    || !WarCombatObjectiveRuntime.isCore(core)
                    || !WarCoreRaidService.conflict(state, source, target)
                    || state.getWarCampaign(source, target) == null
                    || !WarCoreRaidService.loadedBox(level, observer.getBoundingBox()
                        .minmax(core.getBoundingBox())) || !observer.hasLineOfSight(core)) continue;
            String dimension = level.dimension().location().toString();
            // The same source, target and dimension always give the same name-based id, which lets
            // the loop below find an earlier record of this pair.
            UUID id = UUID.nameUUIDFromBytes(("spore_ai:visual-core/" + source + '/'
                    + target + '/' + dimension).getBytes(StandardCharsets.UTF_8));
            // A linear search keeps the stored first-seen tick; Math.min keeps it from exceeding
            // now.
            long first = now;
            for (WarObservationRecord old : state.getWarObservations()) {
                if (old.observationId().equals(id)) { first = old.firstSeenTick(); break; }
            }
            state.recordWarObservation(new WarObservationRecord(id, source, target,
                    WarObservationKind.CORE, dimension, core.blockPosition().asLong(),
                    1.0, now, Math.min(now, first)));
        }
    }
}
