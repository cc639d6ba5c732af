// Stand-in for Minecraft 1.21.1: net.minecraft.client.model.ArmedModel, a model that can hold items in its hands.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.HumanoidArm;

public interface ArmedModel {
    void translateToHand(HumanoidArm side, PoseStack poseStack);
}
