/*
 * Routes every crank-target lookup through one swappable strategy that, until something is
 * registered, returns the preferred position unchanged; the player and mind id are passed through
 * for registered resolvers to use.
 */
package com.sx.sporeaimod.ai;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Pluggable resolver that chooses a concrete crank block; defaults to the preferred position. */
public final class MindCrankTargetResolver {
    @FunctionalInterface
    public interface Resolver {
        BlockPos resolve(ServerPlayer player, UUID mindId, BlockPos preferredPos);
    }

    /**
     * Volatile so a resolver registered on one thread is seen by resolve calls on another.
     */
    private static volatile Resolver resolver = (player, mindId, preferredPos) -> preferredPos;

    private MindCrankTargetResolver() {}

    public static BlockPos resolve(ServerPlayer player, UUID mindId, BlockPos preferredPos) {
        return resolver.resolve(player, mindId, preferredPos);
    }

    public static void register(Resolver newResolver) {
        // A null argument is ignored, so the current resolver stays in place.
        if (newResolver != null) resolver = newResolver;
    }
}
