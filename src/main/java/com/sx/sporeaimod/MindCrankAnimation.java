/*
 * Poses the main arm of a humanoid mind model in a repeating crank motion, but only while the
 * entity reports crank work. Otherwise the model is left untouched.
 */
package com.sx.sporeaimod;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

public final class MindCrankAnimation {
    private MindCrankAnimation() {
    }

    public static void apply(
            HumanoidModel<HumanoidMindEntity> model,
            HumanoidMindEntity entity,
            float ageInTicks
    ) {
        if (model == null || entity == null || !entity.isCrankWorking()) {
            return;
        }

        HumanoidArm mainArm = entity.getMainArm();
        ModelPart arm = mainArm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        float side = mainArm == HumanoidArm.RIGHT ? 1.0F : -1.0F;

        // Advances 0.65 radians per tick, so one full crank turn takes about 9.7 ticks. xRot
        // swings between -2.0 and -0.5 radians.
        float phase = ageInTicks * 0.65F;
        float cycle = Mth.sin(phase);
        float sway = Mth.cos(phase);

        // 用主劳作手臂推动机械转轮。
        arm.xRot = -1.25F + cycle * 0.75F;
        // yRot is added to the pose already set, while xRot and zRot are overwritten. side mirrors
        // the motion for a left main arm.
        arm.yRot += side * sway * 0.25F;
        arm.zRot = side * (0.20F + sway * 0.35F);
    }
}
