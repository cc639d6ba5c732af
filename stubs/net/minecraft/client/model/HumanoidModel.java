// Stand-in for Minecraft 1.21.1: net.minecraft.client.model.HumanoidModel, the biped model (poses head and limbs; draws nothing).
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel {
    private static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    public boolean crouching;

    public HumanoidModel(ModelPart root) {
        head = root.getChild("head");
        hat = root.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    /**
     * Simpler than Minecraft's pose: the arm poses, attack swing and ageInTicks are ignored, and
     * limbs swing with a plain cosine and fixed riding angle.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.setRotation(headPitch * DEG_TO_RAD, netHeadYaw * DEG_TO_RAD, 0.0F);
        body.setRotation(crouching ? 0.5F : 0.0F, 0.0F, 0.0F);
        float swing = (float) Math.cos(limbSwing * 0.6F) * limbSwingAmount;
        rightArm.setRotation(-swing, 0.0F, 0.0F);
        leftArm.setRotation(swing, 0.0F, 0.0F);
        rightLeg.setRotation(riding ? -1.4F : swing, 0.0F, 0.0F);
        leftLeg.setRotation(riding ? -1.4F : -swing, 0.0F, 0.0F);
        hat.copyFrom(head);
    }

    /**
     * Empty here; Minecraft's HumanoidModel draws its head, body and limb parts.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
    }

    public void copyPropertiesTo(HumanoidModel<T> model) {
        super.copyPropertiesTo(model);
        model.leftArmPose = leftArmPose;
        model.rightArmPose = rightArmPose;
        model.crouching = crouching;
        model.head.copyFrom(head);
        model.hat.copyFrom(hat);
        model.body.copyFrom(body);
        model.rightArm.copyFrom(rightArm);
        model.leftArm.copyFrom(leftArm);
        model.rightLeg.copyFrom(rightLeg);
        model.leftLeg.copyFrom(leftLeg);
    }

    @Override
    public void translateToHand(HumanoidArm side, PoseStack poseStack) {
        (side == HumanoidArm.LEFT ? leftArm : rightArm).translateAndRotate(poseStack);
    }

    /**
     * Holds two of Minecraft's arm poses; bow, crossbow, block and the others are absent.
     */
    public enum ArmPose {
        EMPTY,
        ITEM
    }
}
