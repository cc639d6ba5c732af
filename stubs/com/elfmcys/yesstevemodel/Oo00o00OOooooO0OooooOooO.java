// Stand-in for YesSteveModel 2.6.5: com.elfmcys.yesstevemodel.Oo00o00OOooooO0OooooOooO, the player renderer (draws nothing).
package com.elfmcys.yesstevemodel;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.player.Player;

public class Oo00o00OOooooO0OooooOooO {
    public Oo00o00OOooooO0OooooOooO(EntityRendererProvider.Context context) {
    }

    /** Draws the player with its selected model (nothing is drawn here). */
    public void oOo0OO0O0o000OO0O000oo0o(Player player, float yaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight) {
    }
}
