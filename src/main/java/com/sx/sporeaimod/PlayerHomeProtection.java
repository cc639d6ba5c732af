/*
 * Keeps Mob entities tagged "spore_helper" from altering blocks inside homes that
 * PlayerHomeSavedData reports as protected for the level. Griefing checks test the mob's own
 * position and deny griefing, while block-destroy checks test the target block and cancel the
 * event.
 */
package com.sx.sporeaimod;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;

/**
 * Stops tagged spore helpers from griefing or destroying blocks inside remembered player homes.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class PlayerHomeProtection {
    private PlayerHomeProtection() {
    }

    @SubscribeEvent
    public static void onMobGriefing(EntityMobGriefingEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof Mob mob) || !mob.getTags().contains("spore_helper")) return;
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (PlayerHomeSavedData.get(level).isProtected(level, entity.blockPosition())) {
            event.setCanGrief(false);
        }
    }

    @SubscribeEvent
    public static void onDestroyBlock(LivingDestroyBlockEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof Mob mob) || !mob.getTags().contains("spore_helper")) return;
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Uses the block's position, so a helper standing outside a home still cannot break a
        // protected block inside it.
        if (PlayerHomeSavedData.get(level).isProtected(level, event.getPos())) {
            event.setCanceled(true);
        }
    }
}
