// Stand-in for NeoForge 21.1: net.neoforged.neoforge.network.handling.IPayloadContext, what a payload handler knows about its delivery.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving side's player: the sender on the server, the local player on the client (may be null in the stand-in host). */
    Player player();

    /** Runs the work at once (the stand-in host delivers on the main thread). */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }
}
