/*
 * Renders the humanoid mind entity. For each frame, render first offers the entity to the native
 * bridge, unless the entity is in its initial form. If the bridge draws it, only the name tag is
 * added here. Otherwise render temporarily swaps the inherited model field to the initial-form
 * model, a selected open model, or the slim player model, then draws through MobRenderer. The
 * model is restored in a finally block. The constructor also passes the renderer context to
 * several static helpers, and it adds an armor layer that draws only when the entity shows armor.
 */
package com.sx.sporeaimod;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class HumanoidMindRenderer
        extends MobRenderer<HumanoidMindEntity, PlayerModel<HumanoidMindEntity>> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath(
                    "spore_ai",
                    "textures/entity/mind_girl.png"
            );
    /**
     * Keeps the CrankPlayerModel that the super constructor installed, so it can still be reached
     * while render has the model field swapped.
     */
    private final PlayerModel<HumanoidMindEntity> stableModel = model;
    /**
     * May be absent; usesInitialModel checks it for null, and without it the entity falls back to
     * the other models.
     */
    private final MindInitialFormModel initialModel;

    private final NativeYsmMindBridge nativeBridge;
    public HumanoidMindRenderer(EntityRendererProvider.Context context) {
        super(
                context,
                new CrankPlayerModel(
                        context.bakeLayer(ModelLayers.PLAYER_SLIM)
                ),
                0.5F
        );
        nativeBridge = new NativeYsmMindBridge(context);
        NativeYsmCalamityBridge.initialize(context);
        OpenModelClient.context(context);
        MindAppearanceSelections.context(context);
        initialModel = MindInitialFormModel.load(context, context.bakeLayer(ModelLayers.PLAYER_SLIM));

        // These overlay parts are switched on for the CrankPlayerModel only; the initial-form and
        // open models are not touched here.
        model.hat.visible = true;
        model.jacket.visible = true;

        model.leftPants.visible = true;
        model.rightPants.visible = true;

        model.leftSleeve.visible = true;
        model.rightSleeve.visible = true;

        addLayer(new HumanoidArmorLayer<HumanoidMindEntity, PlayerModel<HumanoidMindEntity>, HumanoidArmorModel<HumanoidMindEntity>>(this, new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM_INNER_ARMOR)), new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM_OUTER_ARMOR)), context.getModelManager()) {
            @Override
            public void render(PoseStack pose, MultiBufferSource bufferSource, int light, HumanoidMindEntity entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
                // The armor layer draws only when the entity asks for visible armor; otherwise it
                // draws nothing.
                if (entity.isShowArmor()) super.render(pose, bufferSource, light, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
            }
        });
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public ResourceLocation getTextureLocation(HumanoidMindEntity entity) {
        // Called while render has the model field swapped, so the texture follows the model in
        // use. An OpenMindModel supplies its own texture, and any other model uses the default.
        return usesInitialModel(entity) ? MindInitialFormModel.TEXTURE
                : (model instanceof OpenMindModel open ? open.texture : TEXTURE);
    }

    private boolean usesInitialModel(HumanoidMindEntity entity) {
        return initialModel != null && MindBodyPresentation.usesInitialForm(entity.getBodyStage());
    }

    @Override
    public void render(HumanoidMindEntity entity,
                       float entityYaw,
                       float partialTick,
                       PoseStack poseStack,
                       MultiBufferSource buffer,
                       int packedLight) {
        // A true result means the native bridge has already drawn the entity. The normal render is
        // skipped, so the name tag has to be drawn here.
        if (!usesInitialModel(entity) && nativeBridge.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight)) {
            if (shouldShowName(entity)) renderNameTag(entity, entity.getDisplayName(), poseStack, buffer, packedLight, partialTick);
            return;
        }
        PlayerModel<HumanoidMindEntity> previous = model;
        OpenMindModel selected = usesInitialModel(entity) ? null : MindAppearanceSelections.openModel(entity);
        // Priority: the initial form wins, then a selected open model, then the stable slim model.
        model = usesInitialModel(entity) ? initialModel : selected != null ? selected : stableModel;
        // The finally block restores the previous model even if rendering throws, so later calls
        // never see a leftover swapped model.
        try { super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight); }
        finally { model = previous; }
    }

    @Override
    protected RenderType getRenderType(HumanoidMindEntity entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // Cutout without culling, so transparent texture areas stay see-through.
        return RenderType.entityCutoutNoCull(getTextureLocation(entity));
    }

    private static final class CrankPlayerModel extends PlayerModel<HumanoidMindEntity> {
        /**
         * The true argument selects slim arms, matching the slim layers baked for this model.
         */
        private CrankPlayerModel(ModelPart root) { super(root, true); }
        @Override
        public void setupAnim(HumanoidMindEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            // Applied after the vanilla pose, so the crank animation overrides the standard limb
            // angles.
            MindCrankAnimation.apply(this, entity, ageInTicks);
        }
    }

}
