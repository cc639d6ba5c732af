/*
 * Pure rules that turn an AI reply's action fields into decisions, without touching the world.
 * They gate a field on the turn's route and capabilities, normalise action words to labels, and
 * clamp counts and levels. They also compute saturated prices, map buff names to effect paths,
 * filter catchable entities and word calamity refusals. Callers such as MindWishService combine
 * these checks before paying and acting.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIActionCapability;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.PromptRouteDecision;

import java.util.Locale;
import java.util.Set;

/**
 * AI 回复里动作字段的纯规则：字段是否由本轮 schema 提供、动作标签归一、许愿价格与参数边界、灾厄拒绝理由。
 *
 * <p>许愿价格：代码里只有单位成本表（UnitNutrientCostService），所以物品按“每件一份默认单位成本”，
 * 增益与附魔按“每级一份默认单位成本”，抓动物按一份默认单位成本（派一只子体去抓），
 * 生成的子体（刺客、附魔师、祭祀体）按该单位自己的成本；召回不收费。</p>
 */
public final class MindWishRules {
    /**
     * 6000 ticks at 20 ticks per second is five minutes; giveBuff divides by 1200 to report the
     * duration in minutes.
     */
    public static final int BUFF_DURATION_TICKS = 6_000;
    public static final int MAX_BUFF_LEVEL = 5;
    public static final int MAX_ITEM_COUNT = 64;
    public static final double MAX_TARGET_DISTANCE = 128.0D;

    /**
     * Exact, fully qualified ids refused by wishableItem; they are compared after qualify has
     * lowercased and namespaced the raw wish.
     */
    private static final Set<String> OPERATOR_ITEMS = Set.of(
            "minecraft:command_block", "minecraft:chain_command_block", "minecraft:repeating_command_block",
            "minecraft:command_block_minecart", "minecraft:structure_block", "minecraft:structure_void",
            "minecraft:jigsaw", "minecraft:barrier", "minecraft:light", "minecraft:debug_stick",
            "minecraft:bedrock", "minecraft:knowledge_book");

    private MindWishRules() {
    }

    /** 字段只有在本轮 schema 提供时才执行（与 RouteJsonSchema 的裁剪一致）。 */
    public static boolean offers(PromptRouteDecision decision, AIActionCapability capability) {
        // GENERAL unlocks every field; otherwise the specific capability must be present. A null
        // decision or a non-ACTION route offers nothing.
        return decision != null && decision.route() == AIRequestRoute.ACTION
                && (decision.capabilities().contains(AIActionCapability.GENERAL)
                || decision.capabilities().contains(capability));
    }

    /** 把模型写的动作词归一为 HiveBrain.executeAction 认识的标签；只填了兵种时按护卫召唤。 */
    public static String actionLabel(String action, boolean unitRequested) {
        // Null becomes the empty string and falls into OBSERVE. Matching uses the trimmed,
        // upper-cased word, so " attack " gives ASSAULT.
        String label = switch (action == null ? "" : action.trim().toUpperCase(Locale.ROOT)) {
            case "SCOUT", "侦察" -> "SCOUT";
            case "STALK", "跟踪" -> "STALK";
            case "REINFORCE", "SUMMON", "DEFEND", "GUARD", "PROTECT", "FOLLOW", "ESCORT", "HELP",
                 "召唤", "护卫", "保护", "跟随" -> "REINFORCE";
            case "ASSAULT", "ATTACK", "KILL", "进攻", "攻击" -> "ASSAULT";
            case "TAUNT" -> "TAUNT";
            default -> "OBSERVE";
        };
        // An unrecognised word is upgraded to REINFORCE when a unit was named; a recognised label
        // such as SCOUT is kept even when a unit is requested.
        return unitRequested && label.equals("OBSERVE") ? "REINFORCE" : label;
    }

    public static boolean summons(String label) {
        return label.equals("SCOUT") || label.equals("STALK") || label.equals("REINFORCE") || label.equals("ASSAULT");
    }

    /** 不带命名空间的 ID 补上默认命名空间并转小写。 */
    public static String qualify(String rawId, String namespace) {
        // Spaces become underscores, so "Diamond Sword" with namespace minecraft yields
        // minecraft:diamond_sword. An empty result stays empty, and an id that already has a colon
        // keeps its own namespace.
        String id = rawId == null ? "" : rawId.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        return id.isEmpty() || id.contains(":") ? id : namespace + ":" + id;
    }

    /** 只有管理员才能取得的物品与本模组自己的物品不能许愿。 */
    public static boolean wishableItem(String itemId) {
        // Refuses empty ids, the operator list and anything in the spore_ai namespace.
        return !itemId.isEmpty() && !OPERATOR_ITEMS.contains(itemId) && !itemId.startsWith("spore_ai:");
    }

    public static int itemCount(int requested, int maxStackSize) {
        // Clamps to 1..min(64, stack size), treating a non-positive stack size as 1. A request of
        // 100 for a 16-stack item gives 16; a request of 0 or less gives 1.
        return Math.max(1, Math.min(Math.min(MAX_ITEM_COUNT, Math.max(1, maxStackSize)), requested));
    }

    public static int level(int requested, int maxLevel) {
        // Same clamp as itemCount but without the 64 cap: requested 9 with max 5 gives 5,
        // requested 0 gives 1.
        return Math.max(1, Math.min(Math.max(1, maxLevel), requested));
    }

    /** 价格 = 单价 × 份数，饱和到 int 上限。 */
    public static int price(int unitPrice, int units) {
        // Negative unit prices count as 0 and units below 1 count as 1. The product is formed in
        // long, so 100000 × 100000 caps at Integer.MAX_VALUE instead of wrapping.
        return (int) Math.min(Integer.MAX_VALUE, (long) Math.max(0, unitPrice) * Math.max(1, units));
    }

    /** 旧版增益名（中英文）到原版效果 ID 路径；不认识时返回空串。 */
    public static String buffId(String wish) {
        String name = wish == null ? "" : wish.trim().toLowerCase(Locale.ROOT);
        // Stripping the minecraft: prefix lets bare and qualified names reach the same cases; ids
        // in other namespaces fall through to the empty result.
        if (name.startsWith("minecraft:")) {
            name = name.substring("minecraft:".length());
        }
        return switch (name) {
            case "speed", "swiftness", "movement_speed", "迅捷", "速度" -> "speed";
            case "strength", "damage_boost", "力量" -> "strength";
            case "resistance", "damage_resistance", "抗性", "抗性提升" -> "resistance";
            case "regeneration", "恢复", "再生", "生命恢复" -> "regeneration";
            case "water_breathing", "水肺", "水下呼吸" -> "water_breathing";
            case "night_vision", "夜视" -> "night_vision";
            case "haste", "dig_speed", "急迫" -> "haste";
            case "absorption", "吸收", "伤害吸收" -> "absorption";
            default -> "";
        };
    }

    /** 可被抓的动物：原版、非怪物、非杂项类别的实体。 */
    public static boolean catchableCategory(String entityId, String category) {
        // Only the minecraft namespace qualifies and the player type is excluded by name. MONSTER
        // and MISC categories are refused; any other category name passes.
        return entityId.startsWith("minecraft:") && !entityId.equals("minecraft:player")
                && !"MONSTER".equals(category) && !"MISC".equals(category);
    }

    /** 灾厄许愿被拒时给玩家看的理由；按冷却、培育中的胚胎、养分的顺序判断。 */
    public static String calamityRefusal(long now, long cooldownUntil, boolean activeWomb, int nutrients,
                                         int startupCost, int minimumNutrients) {
        // Remaining ticks are rounded up to whole seconds with a floor of 1: 21 ticks left gives
        // (21 + 19) / 20 = 2 seconds.
        if (now < cooldownUntil) {
            return "灾厄仍在冷却（约 " + Math.max(1L, (cooldownUntil - now + 19L) / 20L) + " 秒）";
        }
        if (activeWomb) {
            return "已有一个灾厄胚胎正在培育";
        }
        // The requirement is the larger of the two thresholds, each floored at 0: startup 30 and
        // minimum 50 require 50.
        int required = Math.max(Math.max(0, startupCost), Math.max(0, minimumNutrients));
        if (nutrients < required) {
            return "养分不足（至少需要 " + required + "，心智现有 " + nutrients + "）";
        }
        // Reached when none of the checked causes apply, so the message falls back to a nearby
        // calamity or an unspawnable spot.
        return "附近已有同类灾厄，或这里无法生成";
    }
}
