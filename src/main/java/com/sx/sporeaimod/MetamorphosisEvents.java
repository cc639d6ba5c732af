/*
 * Handles three server-side hooks for the metamorphosis flow. A main-hand right-click on a
 * player's own tagged sacrificer either runs the empty-hand check or offers the held item, and one
 * item is consumed only when the offer newly sets that item's sacrificed flag in HiveWorldData.
 * After every server tick, each mind in the hatching state has its cocoon ticked in whichever
 * level holds the cocoon entity, with the overworld as the fallback. Incoming damage is canceled
 * whenever MetamorphosisManager reports that the attacker must not hurt a cocoon.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 羽化流程的世界入口：拿着祭品右击自己的祭祀体献祭（空手右击则在条件齐备时发出最终提问），
 * 血茧阶段每 tick 驱动血茧，并拦下玩家对血茧的攻击。
 */
@EventBusSubscriber(modid = "spore_ai")
public final class MetamorphosisEvents {
    private MetamorphosisEvents() {
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // All filters must pass: a server player, the main hand only, a Mob target carrying the
        // sacrificer tag, and a helper owned by this player. Anything else is left to normal
        // interaction.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getTarget() instanceof Mob sacrificer)
                || !sacrificer.getTags().contains(MindWishService.SACRIFICER_TAG)
                || !MindIdentityManager.isOwnedHelper(sacrificer, player)) {
            return;
        }
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        // No active mind means no cancellation, so the click still falls through to vanilla
        // interaction.
        if (mindId == null) {
            return;
        }
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        double affection = HivemindAIController.getAffection(player, mindId);
        ItemStack stack = player.getMainHandItem();
        // From here on the click is consumed, even if the offer is refused.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
        if (stack.isEmpty()) {
            MetamorphosisManager.tryTriggerWithEmptyHand(player, data, affection);
            return;
        }
        // The flag is compared before and after. An item is used up only when its flag goes from
        // false to true. Re-offering a recorded item, or offering anything other than a totem,
        // nether star or dragon egg, leaves the stack alone, because offered() is false both
        // times.
        boolean before = offered(data, mindId, stack);
        MetamorphosisManager.onItemSacrificed(player, stack, data, affection);
        if (!before && offered(data, mindId, stack)) {
            // The held stack itself is shrunk, so the player's main-hand count drops by one.
            stack.shrink(1);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        HiveWorldData data = HiveWorldData.get(server.overworld());
        // Only minds in STATE_HATCHING are ticked, and every other state is skipped.
        for (UUID mindId : data.getKnownMindIds()) {
            if (data.getMetaState(mindId) != MetamorphosisManager.STATE_HATCHING) {
                continue;
            }
            UUID cocoonId = data.getCocoonEntityId(mindId);
            // The level search below runs only when a cocoon id exists, and the first level that
            // holds the entity wins. With no id, or with no level holding the entity, the
            // overworld is used.
            ServerLevel cocoonLevel = server.overworld();
            for (ServerLevel level : server.getAllLevels()) {
                if (cocoonId != null && level.getEntity(cocoonId) != null) {
                    cocoonLevel = level;
                    break;
                }
            }
            MetamorphosisManager.tickCocoon(cocoonLevel, data, mindId);
        }
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // The source is checked for null before its attacking entity is read.
        if (event.getSource() != null
                && MetamorphosisManager.protectCocoonFromPlayer(event.getEntity(), event.getSource().getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * True only for the three sacrifice items whose per-mind flag is set; every other item yields
     * false.
     */
    private static boolean offered(HiveWorldData data, UUID mindId, ItemStack stack) {
        if (stack.is(Items.TOTEM_OF_UNDYING)) {
            return data.hasSacrificedTotem(mindId);
        }
        if (stack.is(Items.NETHER_STAR)) {
            return data.hasSacrificedStar(mindId);
        }
        return stack.is(Items.DRAGON_EGG) && data.hasSacrificedDragonEgg(mindId);
    }
}
