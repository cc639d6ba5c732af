/*
 * Each server tick, first reconciles loaded brain remnants, which happens even when auto-creation
 * is off. Then, only if proto auto-creation is enabled, it ensures a proto exists and respawns
 * every mind whose respawn time has passed by overworld game time.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindCoreRespawnTickDriver {
    private MindCoreRespawnTickDriver() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        MindBrainRemnantDestructionTracker.reconcileLoadedRemnants(server);

        if (!HiveConfig.AUTO_CREATE_PROTO.get()) {
            return;
        }

        HiveBrain.INSTANCE.ensureProto(server);
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        long now = server.overworld().getGameTime();
        for (UUID mindId : hive.getRespawnReadyMindIds(now)) {
            HiveBrain.INSTANCE.respawnMindWithId(server, mindId);
        }
    }
}
