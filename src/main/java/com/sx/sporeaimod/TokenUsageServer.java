/*
 * Starts a TokenUsageLedger.SERVER session when the server has started, and stops that session
 * after the server has stopped. This ties the ledger's session lifetime to the server's run.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.TokenUsageLedger;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class TokenUsageServer {
    private TokenUsageServer() {}

    @SubscribeEvent public static void started(ServerStartedEvent event) {
        TokenUsageLedger.SERVER.startSession();
    }

    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        TokenUsageLedger.SERVER.stopSession();
    }
}
