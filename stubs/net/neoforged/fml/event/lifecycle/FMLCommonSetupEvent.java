// Stand-in for NeoForge 21.1: net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent, the common setup event on the mod bus.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
    /** Runs the work at once (the stand-in host has a single main thread). */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
