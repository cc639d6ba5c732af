/*
 * Sells enchantment orders through a peaceful helper mob. `order` checks the requested enchantment
 * against the server's enchantment registry, then finds or spawns the player's tagged helper,
 * charges nutrients, and stores the enchantment id and level in the helper's persistent data.
 * `onInteract` later consumes that stored order when the owning player right-clicks the helper
 * with a main-hand item the enchantment accepts. It applies the enchantment and clears both keys.
 * The two entry points share state only through those two persistent-data keys, and `order`
 * refuses while one is set, so a helper holds at most one pending order.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * 附魔许愿：生成或复用当前心智的附魔师，把已付费的附魔订单记在它身上；
 * 玩家拿着要强化的装备右击附魔师时注入。
 */
@EventBusSubscriber(modid = "spore_ai")
public final class MindEnchanterService {
    /**
     * Persistent-data keys on the helper mob; an empty ORDER_ID string is read as "no pending
     * order".
     */
    private static final String ORDER_ID = "SporeAiEnchantId";
    private static final String ORDER_LEVEL = "SporeAiEnchantLevel";

    private MindEnchanterService() {
    }

    /** enchantId 为空时只召唤（或复用）附魔师。 */
    static String order(ServerPlayer player, UUID mindId, double affection, String enchantId, int requestedLevel) {
        // An empty qualified id means summon-only: level stays 0, and every later branch treats
        // level 0 as "no enchantment to prepare".
        String id = MindWishRules.qualify(enchantId, "minecraft");
        int level = 0;
        if (!id.isEmpty()) {
            Enchantment enchantment = lookup(player, id);
            if (enchantment == null) {
                return "没能准备附魔：不认识的附魔 " + enchantId.strip() + "。";
            }
            level = MindWishRules.level(requestedLevel, enchantment.getMaxLevel());
        }
        Mob enchanter = MindWishService.ownedHelper(player, MindWishService.ENCHANTER_TAG);
        // An already owned helper is reused. Only when none exists must summoning be enabled in
        // the config and the helper unit be registered.
        if (enchanter == null && (!HiveConfig.ENABLE_SUMMON.get()
                || !MindWishService.registered(MindWishService.HELPER_UNIT))) {
            return "没能召唤附魔师：" + (HiveConfig.ENABLE_SUMMON.get()
                    ? "孢子模组没有提供 " + MindWishService.HELPER_UNIT : "服务器关闭了召唤") + "。";
        }
        // Spawn cost is added only when a new helper is needed, and enchant cost only when level >
        // 0. For example, an existing helper plus a level-2 order costs just
        // MindWishRules.price(base cost, 2).
        int price = (enchanter == null ? HiveBrain.INSTANCE.getDeploymentCost(MindWishService.HELPER_UNIT) : 0)
                + (level > 0 ? MindWishRules.price(HiveBrain.INSTANCE.getDeploymentCost(null), level) : 0);
        // Returns before paying, so re-asking for a helper that already exists costs nothing.
        if (enchanter != null && level == 0) {
            return "附魔师已经在玩家身边，没有再召唤。";
        }
        // Refuses before payment so that an already paid, uninjected order on this helper is not
        // overwritten.
        if (enchanter != null && !enchanter.getPersistentData().getString(ORDER_ID).isEmpty()) {
            return "没能准备附魔 " + id + "：附魔师还有未注入的订单 "
                    + enchanter.getPersistentData().getString(ORDER_ID) + "，请先拿装备右击它完成注入。";
        }
        // pay returns null when the charge succeeded, otherwise the refusal text that is shown.
        String refusal = MindWishService.pay(player, affection, price);
        if (refusal != null) {
            return (level > 0 ? "没能准备附魔 " + id : "没能召唤附魔师") + "：" + refusal + "。";
        }
        if (enchanter == null) {
            enchanter = MindWishService.spawnPeacefulHelper(player, mindId, MindWishService.ENCHANTER_TAG);
            if (enchanter == null) {
                // Payment happened before the spawn attempt, so a failed spawn credits the same
                // price back to the mind.
                HiveBrain.INSTANCE.addInfectionPoints(player.server, mindId, price);
                return "没能召唤附魔师：这里无法生成，养分已退回。";
            }
        }
        if (level == 0) {
            return "已在玩家面前召唤附魔师（消耗养分 " + price + "）。";
        }
        // The order is written only after payment succeeded and a helper exists.
        CompoundTag data = enchanter.getPersistentData();
        data.putString(ORDER_ID, id);
        data.putInt(ORDER_LEVEL, level);
        return "附魔师已备好 " + id + " " + level + " 级，玩家拿着要强化的装备右击附魔师即可注入（消耗养分 " + price + "）。";
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // The event fires once per hand, so only the main-hand pass is handled. Interactions by
        // other players, or with untagged or unowned mobs, fall through to normal handling.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getTarget() instanceof Mob enchanter)
                || !enchanter.getTags().contains(MindWishService.ENCHANTER_TAG)
                || !MindIdentityManager.isOwnedHelper(enchanter, player)) {
            return;
        }
        // Canceled with SUCCESS even when no order exists or the item is unsuitable, so the mob's
        // own interaction never runs for its owner.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
        CompoundTag data = enchanter.getPersistentData();
        String id = data.getString(ORDER_ID);
        ItemStack stack = player.getMainHandItem();
        if (id.isEmpty()) {
            player.displayClientMessage(Component.literal("§7[附魔师] 还没有附魔订单，先向心智许愿吧。"), true);
            return;
        }
        Enchantment enchantment = lookup(player, id);
        // The id is resolved again at injection time; an id that no longer resolves is treated
        // like an unsuitable item.
        if (enchantment == null || stack.isEmpty() || !enchantment.canEnchant(stack)) {
            player.displayClientMessage(Component.literal("§7[附魔师] 请拿着能注入 " + id + " 的装备右击我。"), true);
            return;
        }
        Holder<Enchantment> holder = registry(player).wrapAsHolder(enchantment);
        // A missing level key reads as 0, so Math.max raises it to level 1.
        stack.enchant(holder, Math.max(1, data.getInt(ORDER_LEVEL)));
        // Both keys are removed only after enchanting, which makes each order single-use and lets
        // the helper accept the next one.
        data.remove(ORDER_ID);
        data.remove(ORDER_LEVEL);
        player.displayClientMessage(Component.literal("§d[附魔师] " + id + " 已注入手中的装备。"), false);
    }

    private static Registry<Enchantment> registry(ServerPlayer player) {
        return player.serverLevel().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
    }

    /**
     * tryParse yields null for malformed ids, and the containsKey check makes unknown ids return
     * null rather than whatever registry.get gives.
     */
    private static Enchantment lookup(ServerPlayer player, String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        Registry<Enchantment> registry = registry(player);
        return key == null || !registry.containsKey(key) ? null : registry.get(key);
    }
}
