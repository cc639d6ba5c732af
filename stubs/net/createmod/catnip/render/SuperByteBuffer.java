// Stand-in for Catnip: net.createmod.catnip.render.SuperByteBuffer, a transformable baked model buffer (draws nothing here).
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface SuperByteBuffer {
    void renderInto(PoseStack poseStack, VertexConsumer consumer);
}
