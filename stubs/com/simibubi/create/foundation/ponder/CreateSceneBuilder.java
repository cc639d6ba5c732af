// Stand-in for Create: com.simibubi.create.foundation.ponder.CreateSceneBuilder, Create's scene instructions (record nothing here).
package com.simibubi.create.foundation.ponder;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.element.InputElementBuilder;
import net.createmod.ponder.api.element.TextElementBuilder;
import net.createmod.ponder.api.scene.OverlayInstructions;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class CreateSceneBuilder {
    private final WorldInstructions world = new WorldInstructions();
    private final EffectInstructions effects = new EffectInstructions();
    private final OverlayInstructions overlay = new Overlay();

    /**
     * The base scene builder is ignored, so nothing reaches a scene; Create's builder adds its
     * instructions to that scene.
     */
    public CreateSceneBuilder(SceneBuilder baseSceneBuilder) {
    }

    public void title(String sceneId, String title) {
    }

    public void configureBasePlate(int xOffset, int zOffset, int basePlateSize) {
    }

    public void showBasePlate() {
    }

    public void idle(int ticks) {
    }

    public void markAsFinished() {
    }

    public WorldInstructions world() {
        return world;
    }

    public EffectInstructions effects() {
        return effects;
    }

    public OverlayInstructions overlay() {
        return overlay;
    }

    public static class WorldInstructions {
        public void showSection(Selection selection, Direction fadeInDirection) {
        }

        public void setKineticSpeed(Selection selection, float speed) {
        }
    }

    public static class EffectInstructions {
        public void rotationDirectionIndicator(BlockPos pos) {
        }

        public void indicateSuccess(BlockPos pos) {
        }
    }

    /**
     * One object stands in for every overlay element builder and returns itself from each call, so
     * chained calls run but show nothing.
     */
    private static final class Overlay implements OverlayInstructions, TextElementBuilder, InputElementBuilder {
        @Override public TextElementBuilder showText(int duration) { return this; }
        @Override public InputElementBuilder showControls(Vec3 sceneSpace, Pointing direction, int duration) { return this; }
        @Override public TextElementBuilder colored(PonderPalette color) { return this; }
        @Override public TextElementBuilder pointAt(Vec3 vec) { return this; }
        @Override public TextElementBuilder placeNearTarget() { return this; }
        @Override public TextElementBuilder attachKeyFrame() { return this; }
        @Override public TextElementBuilder text(String defaultText) { return this; }
        @Override public InputElementBuilder rightClick() { return this; }
    }
}
