// Stand-in for Minecraft 1.21.1: net.minecraft.client.player.AbstractClientPlayer, the client-side player base.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // Minecraft uses the level's spawn position and angle, not zeros.
        super(level, BlockPos.ZERO, 0.0F, profile);
    }
}
