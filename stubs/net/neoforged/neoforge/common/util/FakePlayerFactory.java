// Stand-in for NeoForge 21.1: net.neoforged.neoforge.common.util.FakePlayerFactory, caches one fake player per level and profile.
package net.neoforged.neoforge.common.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    /**
     * Entries are never removed here, whereas NeoForge clears a level's fake players when that
     * level unloads.
     */
    private static final Map<Key, FakePlayer> PLAYERS = new ConcurrentHashMap<>();

    private FakePlayerFactory() {
    }

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(new Key(level, profile.getId(), profile.getName()), key -> new FakePlayer(level, profile));
    }

    private record Key(ServerLevel level, UUID id, String name) {
    }
}
