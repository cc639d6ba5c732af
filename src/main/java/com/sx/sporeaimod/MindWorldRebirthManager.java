/*
 * Retires a permanently dead hive mind and later spawns an unrelated replacement mind through
 * scheduled rebirth tickets. archivePermanentlyDeadMind marks the mind dead and archived, drops
 * its lineage, cached state, AI routing and player bindings, then may queue a ticket in the
 * overworld's multi-mind data. onServerTick polls that shared data, clears AI routing for dead
 * minds, and spawns a mind for each due ticket that the mind cap and rebirth mode allow. Both
 * paths read hive and multi-mind data from the overworld, so the state is server-wide whatever
 * dimension the death happened in.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIRoutingRuntime;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindWorldRebirthManager {
    private MindWorldRebirthManager() {
    }

    public static void archivePermanentlyDeadMind(ServerLevel level, UUID mindId, BlockPos origin) {
        // A null level or id makes the whole call a no-op, so nothing is archived and no ticket is
        // queued.
        if (level == null || mindId == null) {
            return;
        }

        MinecraftServer server = level.getServer();
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(server.overworld());

        hive.markMindPermanentlyDead(mindId);
        multi.archiveMind(mindId);
        multi.markWorldHasSeenMind();
        MindLineageManager.deactivateLineage(level, mindId);
        HivemindAIController.forgetCachedMind(mindId);
        // The permadead flag was set just above, so the rule decides from the updated status
        // whether this mind's AI routing is cleared.
        if (MindLifecycleRules.shouldSuspendIndependentAI(hive.isPermanentlyDead(mindId))) {
            MindAIRoutingRuntime.global().clear(mindId);
        }

        // Every player bound to this mind loses the binding, and each of them is recorded as
        // disconnected in the multi-mind data.
        Set<UUID> disconnected = hive.clearActiveMindBindingsFor(mindId);
        for (UUID playerId : disconnected) {
            multi.markPlayerDisconnected(playerId);
        }

        boolean enabled = worldRebirthEnabled();
        MindLifecycleRules.WorldRebirthMode mode = worldRebirthMode();
        // The count runs after archiving, so the mind that just died is already excluded and only
        // other living minds count.
        boolean anotherMindExists = countExistingMinds(hive, multi) > 0;
        if (MindLifecycleRules.shouldCreateWorldRebirthTicket(enabled, anotherMindExists, mode)) {
            // Minutes are converted to ticks at 20 per second, so 20 minutes gives 20*60*20 =
            // 24000 ticks. The cast truncates and the max keeps the delay at least one tick, so
            // 0.0005 minutes (0.6 ticks) becomes 1.
            long delay = Math.max(1L, (long) (worldRebirthMinutes() * 60.0D * 20.0D));
            // The ticket stores the dead mind's id, the due game time, the dimension id as text,
            // and the death position, or the level's shared spawn when origin is null.
            multi.scheduleWorldRebirth(
                    mindId,
                    level.getGameTime() + delay,
                    level.dimension().location().toString(),
                    origin == null ? level.getSharedSpawnPos() : origin
            );
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The rest of the handler runs only on ticks that are multiples of 200.
        if (server == null || server.getTickCount() % 200 != 0) {
            return;
        }

        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(server.overworld());
        suspendArchivedAIRuntimes(hive, multi);

        if (!worldRebirthEnabled()) {
            // While rebirth is disabled, any pending tickets are discarded instead of being held
            // until it is enabled again.
            multi.clearWorldRebirthTickets();
            return;
        }
        long now = server.overworld().getGameTime();
        for (MultiMindWorldData.WorldRebirthTicket ticket : multi.getDueWorldRebirthTickets(now)) {
            // The mind count, cap and mode are read again for each ticket inside the loop rather
            // than once before it.
            int activeMindCount = countExistingMinds(hive, multi);
            int maxMindCount = HiveConfig.MAX_MIND_COUNT.get();
            MindLifecycleRules.WorldRebirthMode mode = worldRebirthMode();
            if (activeMindCount >= maxMindCount) {
                // At or above the cap, the ticket is completed without spawning, so it is dropped
                // rather than retried.
                multi.completeWorldRebirth(ticket.ticketId());
                continue;
            }
            // A ticket the rule rejects is not completed here, unlike the cap case above.
            if (!MindLifecycleRules.shouldSpawnTicket(true, mode, activeMindCount, maxMindCount)) {
                continue;
            }

            ServerLevel targetLevel = resolveLevel(server, ticket.originDimension());
            if (targetLevel == null) {
                // An unparsable or unknown dimension falls back to the overworld, still using the
                // stored origin position.
                targetLevel = server.overworld();
            }

            Mob spawned = HiveBrain.INSTANCE.summonNewWorldMind(targetLevel, ticket.origin(), ticket.originMindId());
            // A failed spawn leaves the ticket uncompleted.
            if (spawned == null) {
                continue;
            }

            UUID newMindId = MindIdentityManager.ensureMindId(spawned);
            if (!MindLifecycleRules.isNewWorldMindId(ticket.originMindId(), newMindId)) {
                // A spawned mob whose id fails the new-id check against the dead mind is removed,
                // and the ticket stays open.
                spawned.discard();
                continue;
            }

            // A new world mind starts on the server-wide AI profile.
            MindAIRoutingRuntime.global().clear(newMindId);

            // The ticket is completed only after a spawn has passed the id check.
            multi.completeWorldRebirth(ticket.ticketId());
            // The second argument is false, so the text goes to chat rather than the action bar.
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal("\u00a78[\u7cfb\u7edf] \u4e16\u754c\u5b55\u80b2\u51fa\u4e86\u4e00\u4e2a\u5168\u65b0\u7684\u8702\u5de2\u5fc3\u667a \u00a77#"
                            + MindIdentityManager.shortId(newMindId)
                            + "\u00a78\uff1b\u5b83\u4e0d\u662f\u4efb\u4f55\u6b7b\u4ea1\u5fc3\u667a\u7684\u590d\u6d3b\u3002\u65b0\u7684\u4e16\u754c\u5fc3\u667a\u9ed8\u8ba4\u7ee7\u627f\u670d\u52a1\u5668\u5168\u5c40 AI\u3002"),
                    false
            );
        }
    }

    private static void suspendArchivedAIRuntimes(HiveWorldData hive, MultiMindWorldData multi) {
        for (UUID mindId : hive.getKnownMindIds()) {
            // This runs on every pass, so routing for archived or suspended minds is cleared again
            // even if it was set up after the original death.
            if (multi.isArchived(mindId) || MindLifecycleRules.shouldSuspendIndependentAI(hive.isPermanentlyDead(mindId))) {
                MindAIRoutingRuntime.global().clear(mindId);
            }
        }
    }

    private static int countExistingMinds(HiveWorldData hive, MultiMindWorldData multi) {
        int count = 0;
        for (UUID mindId : hive.getKnownMindIds()) {
            if (!multi.isArchived(mindId) && !hive.isPermanentlyDead(mindId)) {
                count++;
            }
        }
        return count;
    }

    private static ServerLevel resolveLevel(MinecraftServer server, String dimension) {
        ResourceLocation location = ResourceLocation.tryParse(dimension);
        // tryParse returns null for malformed ids, and getLevel can also return null when no level
        // has that key.
        if (location == null) {
            return null;
        }
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, location));
    }

    private static boolean worldRebirthEnabled() {
        // An unset config entry counts as enabled.
        return MultiMindConfig.ENABLE_WORLD_MIND_REBIRTH == null
                || MultiMindConfig.ENABLE_WORLD_MIND_REBIRTH.get();
    }

    private static MindLifecycleRules.WorldRebirthMode worldRebirthMode() {
        return MultiMindConfig.WORLD_MIND_REBIRTH_MODE == null
                ? MindLifecycleRules.WorldRebirthMode.REPLACE_PERMADEAD
                : MultiMindConfig.WORLD_MIND_REBIRTH_MODE.get();
    }

    private static double worldRebirthMinutes() {
        double migrationDefault = 20.0D;
        double current = MultiMindConfig.WORLD_MIND_REBIRTH_MINUTES == null
                ? migrationDefault
                : MultiMindConfig.WORLD_MIND_REBIRTH_MINUTES.get();
        if (HiveConfig.PERMADEATH_REBIRTH_MINUTES == null) {
            return current;
        }
        double legacy = HiveConfig.PERMADEATH_REBIRTH_MINUTES.get();
        // This handles migration from the older hive setting. If the new value still equals the
        // 20-minute default and the older value differs, the older value wins: new 20 with old 30
        // gives 30, while new 15 gives 15 whatever the old value is.
        if (Double.compare(current, migrationDefault) == 0 && Double.compare(legacy, migrationDefault) != 0) {
            return legacy;
        }
        return current;
    }
}
