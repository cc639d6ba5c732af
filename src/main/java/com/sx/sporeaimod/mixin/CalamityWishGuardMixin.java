/*
 * Hooks the start of the hivemind controller's wish-calamity execution and can cancel it by
 * returning an empty result. It first refuses the request while the player's active mind is still
 * on calamity cooldown. It then resolves the requested unit to a registered entity type and
 * refuses if a living mob of that type, owned by the player, is already nearby. Each refusal shows
 * an italic action-bar message. In every other case the original method runs unchanged.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.CalamityDeploymentService;
import com.sx.sporeaimod.HiveWorldData;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.SporeEntityCatalog;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.sx.sporeaimod.HivemindAIController")
public abstract class CalamityWishGuardMixin {

    @Inject(method = "executeWishCalamity",
            at = @At("HEAD"),
            cancellable = true)
    private static void sporeai$preventDuplicateCalamity(ServerPlayer player,
                                                         String calamityUnitMsg,
                                                         boolean ignoreCost,
                                                         boolean isChatCommand,
                                                         CallbackInfoReturnable<CalamityDeploymentService.Runtime.Result> cir) {
        // With no player or a blank request, both checks are skipped and the original method
        // handles the input.
        if (player == null || calamityUnitMsg == null || calamityUnitMsg.isBlank()) {
            return;
        }

        // ── 灾厄召唤冷却检查 ──
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        // A player without an active mind skips the cooldown check, but the duplicate check below
        // still runs.
        if (mindId != null) {
            long now = player.serverLevel().getGameTime();
            // Cooldowns are read from the overworld's data whatever dimension the player is in, so
            // they are shared across dimensions.
            HiveWorldData worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());
            long cooldownUntil = worldData.getCalamityCooldownUntil(mindId);
            if (now < cooldownUntil) {
                // Rounds remaining ticks up to whole seconds, with a minimum of 1: 21 ticks gives
                // (21+19)/20 = 2 seconds.
                long remainSecs = Math.max(1, (cooldownUntil - now + 19) / 20);
                player.displayClientMessage(
                        Component.literal("§8[系统] 灾厄仍在冷却（约 " + remainSecs + " 秒），这次请求不会执行。")
                                .withStyle(ChatFormatting.ITALIC),
                        true
                );
                // Setting a return value in a cancellable HEAD inject skips the original method
                // body.
                cir.setReturnValue(CalamityDeploymentService.Runtime.Result.none());
                return;
            }
        }

        // ── 重复生成检查 ──
        String rawId = SporeEntityCatalog.fuzzyMatchId(calamityUnitMsg);
        if (rawId == null || rawId.isBlank()) {
            return;
        }

        String normalized = rawId.trim().toLowerCase(Locale.ROOT);
        // Generic answers such as "true", "yes", "calamity", or anything containing 灾厄, default to
        // spore:sieger.
        if (normalized.equals("true")
                || normalized.equals("yes")
                || normalized.equals("calamity")
                || normalized.contains("灾厄")) {
            normalized = "spore:sieger";
        }
        // Bare ids get the spore namespace, so "sieger" becomes "spore:sieger".
        if (!normalized.contains(":")) {
            normalized = "spore:" + normalized;
        }

        ResourceLocation requested = ResourceLocation.tryParse(normalized);
        // Unparsable or unregistered ids fall through to the original method without blocking.
        if (requested == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(requested)) {
            return;
        }

        // Searches 128 blocks out from the player's box on every axis.
        AABB snapshotBox = player.getBoundingBox().inflate(128.0);
        boolean requestedAlreadyActive = player.serverLevel()
                .getEntitiesOfClass(Mob.class, snapshotBox, mob -> {
                    ResourceLocation current = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
                    // Dead mobs and mobs of other types never count as duplicates.
                    if (current == null || !current.equals(requested) || !mob.isAlive()) {
                        return false;
                    }
                    return MindIdentityManager.isOwnedHelper(mob, player);
                })
                .stream()
                .findAny()
                .isPresent();

        if (!requestedAlreadyActive) {
            return;
        }

        String localizedName = SporeEntityCatalog.getLocalizedName(normalized);
        player.displayClientMessage(
                Component.literal("§8[系统] " + localizedName + " 已在附近；该遭遇成就未触发重复召唤。")
                        .withStyle(ChatFormatting.ITALIC),
                true
        );
        cir.setReturnValue(CalamityDeploymentService.Runtime.Result.none());
    }
}
