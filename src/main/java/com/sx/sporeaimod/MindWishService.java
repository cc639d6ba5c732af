/*
 * Carries out the wish fields of an AI reply for a player: items, buffs, enchanting, a sacrificer
 * helper, an assassin, catching an animal and recalling helpers. carryOut checks each non-blank
 * field against MindWishRules.offers and dispatches to one handler per field in a fixed order. It
 * collects one result sentence per executed wish. Paid handlers validate first, then call pay, and
 * only then change the world. The sacrificer and assassin handlers refund through
 * addInfectionPoints when spawning fails after payment.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIActionCapability;
import com.sx.sporeaimod.ai.PromptRouteDecision;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * 心智替玩家实现 schema 里的许愿：物品、增益、附魔、暗杀、抓动物、附魔师、祭祀体与召回。
 * 价格见 {@link MindWishRules}；都经 HiveBrain.tryDeductCombinedPoints 从心智养分里支付，先校验、后扣费、再执行。
 * 每个许愿返回一句执行结果（成功或拒绝理由），由 HivemindAIController 告诉玩家并写进对话记忆。
 */
public final class MindWishService {
    /**
     * Entity type that spawnPeacefulHelper creates whatever tag it is given; the sacrificer's
     * price is also looked up for this type.
     */
    static final String HELPER_UNIT = "spore:delusioner";
    static final String ASSASSIN_UNIT = "spore:stalker";
    /**
     * Role tags placed on helpers; summonSacrificer pairs SACRIFICER_TAG with ownedHelper to avoid
     * summoning a duplicate.
     */
    static final String ENCHANTER_TAG = "spore_enchanter";
    static final String SACRIFICER_TAG = "spore_sacrificer";
    /**
     * Added by spawnPeacefulHelper to every helper it spawns; recallHelpers discards units with
     * this tag instead of teleporting them.
     */
    private static final String PEACEFUL_TAG = "spore_peaceful_helper";
    /**
     * Prey and recall candidates are searched in the player's bounding box inflated by this many
     * blocks in every direction.
     */
    private static final double SEARCH_RADIUS = 64.0D;

    private MindWishService() {
    }

    /**
     * Parsed wish fields, where blank strings and false flags mean "not requested"; itemCount,
     * buffLevel and enchantLevel are raw requests that are clamped later.
     */
    public record Wishes(String item, int itemCount, String buff, int buffLevel, String enchantId, int enchantLevel,
                         String assassinate, String catchAnimal, boolean summonEnchanter, boolean summonSacrificer,
                         boolean recallHelpers) {
    }

    /**
     * Fields are independent: several wishes can run in one call, each pays separately, and a
     * refusal of one does not stop the later ones.
     */
    public static List<String> carryOut(ServerPlayer player, UUID mindId, double affection,
                                        PromptRouteDecision decision, Wishes wishes) {
        List<String> results = new ArrayList<>();
        // A missing player, mind or wishes record yields an empty list rather than a refusal
        // message.
        if (player == null || mindId == null || wishes == null) {
            return results;
        }
        if (!wishes.item().isBlank() && MindWishRules.offers(decision, AIActionCapability.ITEM)) {
            results.add(giveItem(player, affection, wishes.item(), wishes.itemCount()));
        }
        if (!wishes.buff().isBlank() && MindWishRules.offers(decision, AIActionCapability.BUFF)) {
            results.add(giveBuff(player, affection, wishes.buff(), wishes.buffLevel()));
        }
        // When an enchant id is present and offered, a separate enchanter summon is skipped. A
        // bare summon is sent as an order with an empty id and level 0.
        if (!wishes.enchantId().isBlank() && MindWishRules.offers(decision, AIActionCapability.ENCHANT)) {
            results.add(MindEnchanterService.order(player, mindId, affection, wishes.enchantId(), wishes.enchantLevel()));
        } else if (wishes.summonEnchanter() && MindWishRules.offers(decision, AIActionCapability.SUMMON)) {
            results.add(MindEnchanterService.order(player, mindId, affection, "", 0));
        }
        if (wishes.summonSacrificer() && MindWishRules.offers(decision, AIActionCapability.SUMMON)) {
            results.add(summonSacrificer(player, mindId, affection));
        }
        if (!wishes.assassinate().isBlank() && MindWishRules.offers(decision, AIActionCapability.ASSASSINATE)) {
            results.add(assassinate(player, mindId, affection, wishes.assassinate()));
        }
        if (!wishes.catchAnimal().isBlank() && MindWishRules.offers(decision, AIActionCapability.CATCH_ANIMAL)) {
            results.add(catchAnimal(player, affection, wishes.catchAnimal()));
        }
        if (wishes.recallHelpers() && MindWishRules.offers(decision, AIActionCapability.RECALL)) {
            results.add(recallHelpers(player, mindId));
        }
        return results;
    }

    // ===================== 各项许愿 =====================

    private static String giveItem(ServerPlayer player, double affection, String wish, int requested) {
        // Bare names get the minecraft namespace before parsing. tryParse returns null for
        // malformed ids, which are refused together with unregistered and unwishable ones.
        String id = MindWishRules.qualify(wish, "minecraft");
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null || !BuiltInRegistries.ITEM.containsKey(key) || !MindWishRules.wishableItem(id)) {
            return "没能给出物品：不认识或不能许愿的物品 " + wish.strip() + "。";
        }
        Item item = BuiltInRegistries.ITEM.get(key);
        // A temporary one-item stack supplies the item's max stack size for the clamp.
        int count = MindWishRules.itemCount(requested, new ItemStack(item).getMaxStackSize());
        // Each item costs one default unit cost from getDeploymentCost(null); a cost of 10 for 16
        // items gives 160.
        int price = MindWishRules.price(HiveBrain.INSTANCE.getDeploymentCost(null), count);
        String refusal = pay(player, affection, price);
        if (refusal != null) {
            return "没能给出 " + id + "：" + refusal + "。";
        }
        ItemStack stack = new ItemStack(item, count);
        // Whatever does not fit in the inventory is dropped at the player, while the message still
        // reports the full count.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        return "已把 " + count + " 个 " + id + " 放进玩家背包（消耗养分 " + price + "）。";
    }

    private static String giveBuff(ServerPlayer player, double affection, String wish, int requested) {
        String id = MindWishRules.buffId(wish);
        // Maps the normalised path back to an effect holder; the empty path from an unknown name
        // becomes null.
        Holder<MobEffect> effect = switch (id) {
            case "speed" -> MobEffects.MOVEMENT_SPEED;
            case "strength" -> MobEffects.DAMAGE_BOOST;
            case "resistance" -> MobEffects.DAMAGE_RESISTANCE;
            case "regeneration" -> MobEffects.REGENERATION;
            case "water_breathing" -> MobEffects.WATER_BREATHING;
            case "night_vision" -> MobEffects.NIGHT_VISION;
            case "haste" -> MobEffects.DIG_SPEED;
            case "absorption" -> MobEffects.ABSORPTION;
            default -> null;
        };
        if (effect == null) {
            return "没能附加增益：不认识的增益 " + wish.strip() + "。";
        }
        // Each level costs one default unit cost: level 3 at cost 10 costs 30.
        int level = MindWishRules.level(requested, MindWishRules.MAX_BUFF_LEVEL);
        int price = MindWishRules.price(HiveBrain.INSTANCE.getDeploymentCost(null), level);
        String refusal = pay(player, affection, price);
        if (refusal != null) {
            return "没能附加 " + id + "：" + refusal + "。";
        }
        // Amplifiers are zero-based, so level 1 is amplifier 0 and level 5 is amplifier 4.
        player.addEffect(new MobEffectInstance(effect, MindWishRules.BUFF_DURATION_TICKS, level - 1));
        return "已为玩家附加 minecraft:" + id + " " + level + " 级，持续 "
                + MindWishRules.BUFF_DURATION_TICKS / 1200 + " 分钟（消耗养分 " + price + "）。";
    }

    private static String summonSacrificer(ServerPlayer player, UUID mindId, double affection) {
        // An owned sacrificer already within 16 blocks stops a second summon before anything is
        // checked or paid.
        if (ownedHelper(player, SACRIFICER_TAG) != null) {
            return "祭祀体已经在玩家身边，没有再召唤。";
        }
        int price = HiveBrain.INSTANCE.getDeploymentCost(HELPER_UNIT);
        // This path checks only the global summon switch and entity registration, not the
        // allowed-summon list that assassinate checks.
        if (!HiveConfig.ENABLE_SUMMON.get() || !registered(HELPER_UNIT)) {
            return "没能召唤祭祀体：" + (HiveConfig.ENABLE_SUMMON.get() ? "孢子模组没有提供 " + HELPER_UNIT : "服务器关闭了召唤") + "。";
        }
        String refusal = pay(player, affection, price);
        if (refusal != null) {
            return "没能召唤祭祀体：" + refusal + "。";
        }
        // Payment precedes spawning, so a failed spawn refunds the full price to the mind.
        if (spawnPeacefulHelper(player, mindId, SACRIFICER_TAG) == null) {
            HiveBrain.INSTANCE.addInfectionPoints(player.server, mindId, price);
            return "没能召唤祭祀体：这里无法生成，养分已退回。";
        }
        return "已在玩家面前召唤祭祀体，可以拿着祭品右击它（消耗养分 " + price + "）。";
    }

    private static String assassinate(ServerPlayer player, UUID mindId, double affection, String targetName) {
        String name = targetName.strip();
        // Looks the target up by exact online player name after stripping whitespace.
        ServerPlayer target = player.server.getPlayerList().getPlayerByName(name);
        if (target == null || !target.isAlive()) {
            return "没能派出刺客：找不到在线玩家 " + name + "。";
        }
        if (target == player) {
            return "没能派出刺客：不会对许愿的玩家自己下手。";
        }
        // Permission and registration checks come before payment, so a refusal here costs nothing.
        String refusal = summonRefusal(ASSASSIN_UNIT);
        if (refusal != null) {
            return "没能派出刺客：" + refusal + "。";
        }
        // The assassin is priced at its own unit deployment cost.
        int price = HiveBrain.INSTANCE.getDeploymentCost(ASSASSIN_UNIT);
        refusal = pay(player, affection, price);
        if (refusal != null) {
            return "没能派出刺客：" + refusal + "。";
        }
        // Spawning happens in the target's dimension, which may differ from the wisher's.
        ServerLevel level = target.serverLevel();
        Mob assassin = WarCoreRaidLandingRuntime.create(level, ASSASSIN_UNIT);
        double angle = java.util.concurrent.ThreadLocalRandom.current().nextDouble(0.0D, Math.PI * 2.0D);
        // Picks a random point on a 12-block circle around the target, then lifts it to the
        // terrain surface of that column.
        Vec3 spot = surface(level, target.position().add(Math.cos(angle) * 12.0D, 0.0D, Math.sin(angle) * 12.0D));
        if (assassin != null) {
            assassin.moveTo(spot.x, spot.y, spot.z, 0.0F, 0.0F);
            MindAffiliationManager.markDeployed(assassin, mindId);
            MindIdentityManager.markHelperForMind(assassin, mindId, player.getUUID());
            assassin.setTarget(target);
        }
        // Covers both a null creation and a rejected add; a created but rejected assassin is
        // discarded before the refund.
        if (assassin == null || !level.addFreshEntity(assassin)) {
            if (assassin != null) {
                assassin.discard();
            }
            HiveBrain.INSTANCE.addInfectionPoints(player.server, mindId, price);
            return "没能派出刺客：这里无法生成，养分已退回。";
        }
        return "已派出 " + ASSASSIN_UNIT + " 去猎杀玩家 " + target.getName().getString() + "（消耗养分 " + price + "）。";
    }

    private static String catchAnimal(ServerPlayer player, double affection, String wish) {
        String id = MindWishRules.qualify(wish, "minecraft");
        ResourceLocation key = ResourceLocation.tryParse(id);
        EntityType<?> type = key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key)
                ? null : BuiltInRegistries.ENTITY_TYPE.get(key);
        // Unknown ids and types that fail catchableCategory, such as monsters or the player, are
        // refused before any search or payment.
        if (type == null || !MindWishRules.catchableCategory(id, type.getCategory().name())) {
            return "没能抓到猎物：" + wish.strip() + " 不是可以抓的动物。";
        }
        // Takes the closest living match in the search box that is not a mind entity and is
        // neither ridden nor riding.
        Mob prey = player.serverLevel().getEntitiesOfClass(Mob.class,
                        player.getBoundingBox().inflate(SEARCH_RADIUS),
                        mob -> mob.getType() == type && mob.isAlive() && !MindIdentityManager.isMindEntity(mob)
                                && !mob.isVehicle() && !mob.isPassenger())
                .stream().min(Comparator.comparingDouble(mob -> mob.distanceToSqr(player))).orElse(null);
        if (prey == null) {
            return "没能抓到猎物：附近 " + (int) SEARCH_RADIUS + " 格内没有 " + id + "。";
        }
        // Catching costs one default unit cost regardless of the animal.
        int price = HiveBrain.INSTANCE.getDeploymentCost(null);
        String refusal = pay(player, affection, price);
        if (refusal != null) {
            return "没能抓到 " + id + "：" + refusal + "。";
        }
        Vec3 look = player.getLookAngle();
        prey.getNavigation().stop();
        // Moves the animal two blocks along the horizontal part of the player's look direction, at
        // the player's height; the vertical look component is ignored.
        prey.teleportTo(player.getX() + look.x * 2.0D, player.getY(), player.getZ() + look.z * 2.0D);
        return "子体已把一只 " + id + " 抓到玩家身边（消耗养分 " + price + "）。";
    }

    /** 召回玩家附近归属当前心智、MindRecallRules 允许的子体：解除护卫身份、停止攻击并送回心智身边。 */
    private static String recallHelpers(ServerPlayer player, UUID mindId) {
        ServerLevel level = player.serverLevel();
        // Favored-player data is always read from the overworld's world data, whatever dimension
        // the player is in.
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        boolean favored = player.getUUID().equals(data.getFavoredPlayer(mindId));
        Entity mind = MindIdentityManager.findMindEntity(player.server, mindId);
        // The mind serves as a destination only when it is in the player's current level.
        // Otherwise recalled units stay where they are, but still lose their target and ownership.
        Vec3 home = mind != null && mind.level() == level ? mind.position() : null;
        int recalled = 0;
        for (Mob unit : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(SEARCH_RADIUS),
                Entity::isAlive)) {
            // "Ordinary" means a spore entity without the spore_helper tag whose type id is not a
            // known calamity. MindRecallRules makes the decision from this and the other flags.
            boolean ordinary = HiveBrain.isSporeEntity(unit) && !unit.getTags().contains("spore_helper")
                    && !CalamityDeploymentService.isKnownCalamityId(
                    String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(unit.getType())));
            if (!MindRecallRules.canRecall(mindId, MindAffiliationManager.getAffiliatedMindId(unit),
                    MindIdentityManager.isOwnedHelper(unit, player), favored, ordinary,
                    MindIdentityManager.isMindEntity(unit))) {
                continue;
            }
            recalled++;
            // Peaceful helpers are removed outright but still counted as recalled.
            if (unit.getTags().contains(PEACEFUL_TAG)) {
                unit.discard();
                continue;
            }
            unit.setTarget(null);
            unit.getNavigation().stop();
            MindIdentityManager.clearHelperOwnership(unit);
            if (home != null) {
                unit.teleportTo(home.x, home.y, home.z);
            }
        }
        return recalled == 0 ? "附近没有可以召回的子体。" : "已召回玩家附近的 " + recalled + " 个子体。";
    }

    // ===================== 共用 =====================

    /** 从心智养分（高好感时连同玩家储备）中支付；返回 null 表示已支付，否则为拒绝理由。 */
    static String pay(ServerPlayer player, double affection, int price) {
        // On failure, the message reports the price and the player's current infectionPoints
        // value.
        if (HiveBrain.INSTANCE.tryDeductCombinedPoints(player, price, false, affection)) {
            return null;
        }
        return "养分不足（需要 " + price + "，心智现有 " + HiveBrain.INSTANCE.infectionPoints(player) + "）";
    }

    /** 召唤总开关与允许召唤名单；返回 null 表示允许。 */
    static String summonRefusal(String unitId) {
        if (!HiveConfig.ENABLE_SUMMON.get()) {
            return "服务器关闭了召唤";
        }
        // Both the requested id and each allowed entry are canonicalised, so differently written
        // forms of the same unit match; null entries are skipped.
        String id = SporeUnitCatalog.canonicalizeId(unitId);
        boolean allowed = HiveConfig.ALLOWED_SUMMONS.get().stream()
                .anyMatch(entry -> entry != null && id.equals(SporeUnitCatalog.canonicalizeId(entry.trim())));
        if (!allowed) {
            return id + " 不在允许召唤的名单里";
        }
        // Registration is checked last, against the canonical id.
        return registered(id) ? null : "孢子模组没有提供 " + id;
    }

    static Mob ownedHelper(ServerPlayer player, String tag) {
        // Returns the first match within 16 blocks; with several matches, the choice follows the
        // order of the list the level returns.
        return player.serverLevel().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(16.0D),
                        mob -> mob.isAlive() && mob.getTags().contains(tag) && MindIdentityManager.isOwnedHelper(mob, player))
                .stream().findFirst().orElse(null);
    }

    /** 与 /sporeai summon_sacrificer 相同的生成方式：玩家面前、无伤害、不移动、不被击退的功能性子体。 */
    static Mob spawnPeacefulHelper(ServerPlayer player, UUID mindId, String tag) {
        ServerLevel level = player.serverLevel();
        Mob helper = WarCoreRaidLandingRuntime.create(level, HELPER_UNIT);
        if (helper == null) {
            return null;
        }
        // Round-trips the entity through NBT to force the Variant field to 0 before placement.
        CompoundTag data = new CompoundTag();
        helper.saveWithoutId(data);
        data.putInt("Variant", 0);
        helper.load(data);
        Vec3 look = player.getLookAngle();
        // Two blocks ahead of the player horizontally; the +180 degree yaw turns the helper to
        // face back toward the player.
        Vec3 spawnPos = player.position().add(look.x * 2, 0, look.z * 2);
        helper.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, player.getYRot() + 180.0F, 0.0F);
        MindAffiliationManager.markDeployed(helper, mindId);
        MindIdentityManager.markHelperForMind(helper, mindId, player.getUUID());
        helper.addTag(tag);
        helper.addTag(PEACEFUL_TAG);
        // Zero damage and speed plus full knockback resistance keep the helper harmless and in
        // place; attributes the type lacks are skipped.
        var damageAttr = helper.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damageAttr != null) damageAttr.setBaseValue(0.0D);
        var speedAttr = helper.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) speedAttr.setBaseValue(0.0D);
        var kbResistAttr = helper.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kbResistAttr != null) kbResistAttr.setBaseValue(1.0D);
        helper.getLookControl().setLookAt(player, 360.0F, 360.0F);
        // A rejected add discards the helper and returns null, which summonSacrificer treats as a
        // refund case.
        if (!level.addFreshEntity(helper)) {
            helper.discard();
            return null;
        }
        return helper;
    }

    static boolean registered(String id) {
        // Malformed ids parse to null and count as unregistered.
        ResourceLocation key = ResourceLocation.tryParse(id);
        return key != null && BuiltInRegistries.ENTITY_TYPE.containsKey(key);
    }

    private static Vec3 surface(ServerLevel level, Vec3 near) {
        BlockPos column = BlockPos.containing(near);
        // Finds the highest motion-blocking non-leaf block in the column. Spawning one above it,
        // but never lower than two above the build floor, keeps the point out of the ground.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
        return Vec3.atBottomCenterOf(new BlockPos(column.getX(), Math.max(level.getMinBuildHeight() + 2, y + 1), column.getZ()));
    }
}
