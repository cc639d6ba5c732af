/*
 * Stops mobs tagged spore_helper from breaking blocks, on the server only. Both handlers ignore
 * other entities. Helpers whose registry id is outside the siege set are always denied. Siege
 * helpers are denied by the protection check in the level's PlayerHomeSavedData.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;

/**
 * 家园破坏防护：非攻城单位的 {@code spore_helper} 一律不得破坏方块；攻城单位在家园保护范围内同样不得破坏。
 */
@EventBusSubscriber(modid = "spore_ai")
public final class SporeHomeGriefingProtection {

    /** 允许在家园保护范围外破坏方块的攻城单位 */
    private static final Set<String> SIEGE_IDS = Set.of(
            "spore:howitzer",
            "spore:sieger",
            "spore:gazenbreacher",
            "spore:hohlfresser",
            "spore:grakensenker",
            "spore:stahlmorder",
            "spore:leviathan",
            "spore:verfall",
            "spore:umagi",
            "spore:illager_sieger"
    );

    private SporeHomeGriefingProtection() {
    }

    @SubscribeEvent
    public static void onMobGriefing(EntityMobGriefingEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof Mob mob)) {
            return;
        }
        if (!mob.getTags().contains("spore_helper")) {
            return;
        }
        // Client-side levels give null here, so only the server copy of each event is acted on.
        ServerLevel level = (mob.level() instanceof ServerLevel server) ? server : null;
        if (level == null) {
            return;
        }
        if (!isAllowedSiegeMob(mob)) {
            event.setCanGrief(false);
            return;
        }
        // The griefing check uses the mob's own block position, not any target block, so a siege
        // mob standing inside a protected area loses griefing entirely.
        PlayerHomeSavedData data = PlayerHomeSavedData.get(level);
        if (data.isProtected(level, mob.blockPosition())) {
            event.setCanGrief(false);
        }
    }

    @SubscribeEvent
    public static void onLivingDestroyBlock(LivingDestroyBlockEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (!mob.getTags().contains("spore_helper")) {
            return;
        }
        ServerLevel level = (mob.level() instanceof ServerLevel server) ? server : null;
        if (level == null) {
            return;
        }
        // Here the position tested is the block being destroyed. The order of the two checks does
        // not change the outcome, since either one cancels the event.
        PlayerHomeSavedData data = PlayerHomeSavedData.get(level);
        if (data.isProtected(level, event.getPos())) {
            event.setCanceled(true);
            return;
        }
        if (!isAllowedSiegeMob(mob)) {
            event.setCanceled(true);
        }
    }

    private static boolean isAllowedSiegeMob(Mob mob) {
        // Ids are compared in their lowercased namespace:path string form. For example, a type
        // registered as spore:sieger matches, and a type with no key returns false.
        ResourceLocation rl = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        return rl != null && SIEGE_IDS.contains(rl.toString().toLowerCase(Locale.ROOT));
    }
}
