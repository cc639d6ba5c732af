/*
 * Feeds the shared census from server entity events: a mob joining a level, leaving it, or
 * reaching its periodic tick, plus explicit ownershipChanged calls. Each sighting either removes
 * the mob as destroyed or records its affiliated mind and the detachment UUID from its persistent
 * data. Work happens only for Mob instances in a ServerLevel, on the server thread.
 */
package com.sx.sporeaimod;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindArmyCensusRuntime {
    private MindArmyCensusRuntime() {
    }

    public static void ownershipChanged(Entity entity) {
        // Entities not yet added to a level are ignored here.
        if (entity != null && entity.isAddedToLevel()) {
            observe(entity);
        }
    }

    private static void observe(Entity entity) {
        // Calls from threads other than the server thread return without touching the census.
        if (!(entity instanceof Mob) || !(entity.level() instanceof ServerLevel level) || !level.getServer().isSameThread()) {
            return;
        }
        MindArmyCensusData data = MindArmyCensusData.get(level);
        // Mind entities themselves, and mobs removed with a destroying reason, are dropped as
        // destroyed. Here && binds tighter than ||.
        if (MindIdentityManager.isMindEntity(entity) || entity.getRemovalReason() != null && entity.getRemovalReason().shouldDestroy()) {
            data.remove(entity.getUUID(), true);
            return;
        }
        CompoundTag tag = entity.getPersistentData();
        data.observe(entity.getUUID(), MindAffiliationManager.getAffiliatedMindId(entity),
                tag.hasUUID("spore_ai_war_detachment") ? tag.getUUID("spore_ai_war_detachment") : null);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void joined(EntityJoinLevelEvent event) {
        net.minecraft.world.entity.Entity.RemovalReason reason = event.getEntity().getRemovalReason();
        // The handler runs at lowest priority and also receives canceled joins. A canceled join is
        // still processed when the entity is being destroyed, so it is removed rather than left
        // recorded. Other canceled joins are ignored.
        if (!event.isCanceled() || reason != null && reason.shouldDestroy()) {
            observe(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mob)) {
            return;
        }
        net.minecraft.world.entity.Entity entity = event.getEntity();
        net.minecraft.world.entity.Entity.RemovalReason reason = entity.getRemovalReason();
        // Destroyed mobs are removed. Other departures, such as unloading to a chunk, go through
        // observe, which keeps the unit recorded while unloaded.
        if (reason != null && reason.shouldDestroy()) {
            MindArmyCensusData.get(level).remove(entity.getUUID(), true);
        } else {
            observe(entity);
        }
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        net.minecraft.world.entity.Entity entity = event.getEntity();
        // Adding the entity id staggers the checks, so each mob is observed once every 20 ticks at
        // its own offset. For example, id 7 is observed at tickCount 13, 33, 53, and floorMod
        // keeps the remainder non-negative.
        if (entity instanceof Mob && Math.floorMod(entity.tickCount + entity.getId(), 20) == 0) {
            observe(entity);
        }
    }
}
