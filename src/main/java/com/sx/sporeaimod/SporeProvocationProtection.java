/*
 * Retaliates when a living, non-creative, non-spectator server player damages a mind girl or a
 * spore:proto mob. The incoming-damage handler first skips cases that are disabled by config,
 * hibernating, dormant or protectively bonded. It then applies a cooldown per mind and player,
 * held in a static map. Finally it either spawns guards beside the player, paid for from the
 * mind's infection points in the overworld's HiveWorldData, or hands a proto attack to
 * ProtoHostilePursuitService.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * 玩家主动伤害神智个体时触发报复：神智少女在玩家附近派出守卫，原型体则发起追击。
 */
@EventBusSubscriber(modid = "spore_ai")
public final class SporeProvocationProtection {
    /**
     * Maps "mindId:playerUUID" to the game time of the last retaliation. The map is static, so it
     * is shared by every mind and player.
     */
    private static final Map<String, Long> LAST_TRIGGER = new HashMap<>();
    private static final long COOLDOWN_TICKS = 40L;

    private SporeProvocationProtection() {
    }

    private static void deployMindGirlProvocationGuards(ServerPlayer player, UUID mindId) {
        ServerLevel level = player.serverLevel();
        HiveWorldData data = HiveWorldData.get(level.getServer().overworld());
        // At most two guards are spawned. The third candidate is tried only if an earlier one
        // cannot be created or added to the level.
        int spawnCount = 2;
        String[] candidates = new String[]{"spore:vanguard", "spore:knight", "spore:scamper"};
        int spawned = 0;
        for (String id : candidates) {
            if (spawned >= spawnCount) {
                break;
            }
            int cost = UnitNutrientCostService.cost(id);
            ResourceLocation rl = ResourceLocation.tryParse(id);
            if (rl == null) {
                continue;
            }
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(rl);
            if (type == null) {
                continue;
            }
            net.minecraft.world.entity.Entity entity = type.create(level);
            if (!(entity instanceof net.minecraft.world.entity.Mob mob)) {
                continue;
            }
            // 第一名守卫在玩家朝向一侧，第二名在相反一侧
            double angle = (spawned == 0 ? 0.0D : Math.PI) + player.getYRot() * Math.PI / 180.0D;
            // Guards stand 4 blocks from the player. With a yaw of 0, the first lands at x+4 and
            // the second, offset by pi, lands at x-4.
            double sx = player.getX() + Math.cos(angle) * 4.0D;
            double sz = player.getZ() + Math.sin(angle) * 4.0D;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) sx, (int) sz);
            // The heightmap top is clamped to at least one above the minimum build height. The
            // guard is turned 180 degrees from the player's yaw.
            mob.moveTo(sx, Math.max(level.getMinBuildHeight() + 1, y), sz, player.getYRot() + 180.0F, 0.0F);
            // Points are deducted before spawning. When the mind cannot pay, this guard is
            // discarded and no later candidate is tried.
            if (!data.tryDeductMindInfectionPoints(mindId, cost)) {
                mob.discard();
                break;
            }
            MindAffiliationManager.markDeployed(mob, mindId);
            mob.addTag("spore_provocation_guard");
            mob.setTarget(player);
            if (!level.addFreshEntity(mob)) {
                // If the level refuses the entity, the deducted cost is added back, so a failed
                // spawn costs nothing.
                data.setMindInfectionPoints(mindId, data.getMindInfectionPoints(mindId) + cost);
                mob.discard();
            } else {
                spawned++;
            }
        }
        if (spawned > 0) {
            String mindName = MindIdentityManager.getContextualDisplayName(player.server, mindId, true);
            player.displayClientMessage(Component.literal("§4[" + mindName + "] 你竟敢主动伤害我？很好……护卫，立刻让你清醒一点。")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        }
    }

    @SubscribeEvent
    public static void onHiveMindAttacked(LivingIncomingDamageEvent event) {
        Entity victim = event.getEntity();
        Entity attacker = event.getSource().getEntity();
        if (!(attacker instanceof ServerPlayer player)) {
            return;
        }
        if (!isMindTarget(victim)) {
            return;
        }
        if (!player.isAlive() || player.isCreative() || player.isSpectator()) {
            return;
        }
        // A null config value counts as enabled. Only an explicit false exempts mind girls from
        // retaliation.
        if (victim instanceof HumanoidMindEntity
                && HiveConfig.MIND_GIRL_HOSTILE_BELOW_THRESHOLD != null
                && !HiveConfig.MIND_GIRL_HOSTILE_BELOW_THRESHOLD.get()) {
            return;
        }
        final UUID mindId = MindIdentityManager.ensureMindId(victim);
        HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
        // Hibernation and dormancy are read from the overworld's HiveWorldData, whatever dimension
        // the player is in.
        if (player.serverLevel().getGameTime() < data.getHibernationUntil(mindId)) {
            return;
        }
        if (data.isMindGirlDormant(mindId)) {
            return;
        }
        if (victim instanceof HumanoidMindEntity && HivemindAIController.hasProtectiveBond(player, mindId)) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        String key = mindId + ":" + player.getUUID();
        // The default lets a first hit pass, since now - last equals the cooldown exactly. After a
        // trigger at tick 100, hits until tick 139 are ignored and tick 140 triggers again.
        long last = LAST_TRIGGER.getOrDefault(key, now - COOLDOWN_TICKS);
        if (now - last < COOLDOWN_TICKS) {
            return;
        }
        // The timestamp is stored before the response runs, so even a deployment that spawns
        // nothing still starts the cooldown.
        LAST_TRIGGER.put(key, now);
        if (victim instanceof HumanoidMindEntity) {
            deployMindGirlProvocationGuards(player, mindId);
            return;
        }
        ProtoHostilePursuitService.requestProvocation(player, mindId);
    }

    private static boolean isMindTarget(Entity victim) {
        if (victim instanceof HumanoidMindEntity) {
            return true;
        }
        if (victim instanceof net.minecraft.world.entity.Mob mob) {
            ResourceLocation rl = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
            // Only the exact registry id spore:proto counts, with no lowercasing.
            return rl != null && "spore:proto".equals(rl.toString());
        }
        return false;
    }
}
