/*
 * Draws a form with a fixed logical size inside whatever screen area is available. It fits a
 * viewport, draws through a scaled GuiGraphics wrapper, and maps every pointer position back into
 * form units before the base Screen sees it. init, resize and repositionElements all run
 * updateViewport, which then overwrites width and height with the form size, so widgets only ever
 * see logical dimensions. Tooltips are placed in logical space and then converted back to screen
 * space.
 */
package com.sx.sporeaimod;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Vector2i;
import org.joml.Vector2ic;

/** 在固定设计坐标中渲染表单，并将屏幕指针映射回同一坐标系。 */
public abstract class MindResponsiveFormScreen extends Screen {
    /**
     * Stays null until init or a resize sets it. Rendering and every mouse handler dereference it.
     */
    private MindFormViewport viewport;

    protected MindResponsiveFormScreen(Component title) { super(title); }

    protected abstract int formWidth();
    protected abstract int formHeight();
    protected abstract void initForm();
    protected abstract void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    @Override protected final void init() {
        // The viewport and the logical width and height are set first, so initForm lays widgets
        // out in form units.
        updateViewport(width, height);
        initForm();
    }

    private void updateViewport(int physicalWidth, int physicalHeight) {
        viewport = MindFormViewport.fit(physicalWidth, physicalHeight, formWidth(), formHeight());
        // 渲染挂钩收到的就是逻辑 GuiGraphics；屏幕自己的 width/height 也必须保持为逻辑表单尺寸。
        width = formWidth();
        height = formHeight();
    }

    @Override public final void resize(Minecraft minecraft, int width, int height) {
        // Only the viewport is recomputed here; init is not called again, so existing widgets keep
        // their logical positions.
        updateViewport(width, height);
    }
    @Override protected final void repositionElements() {
        updateViewport(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    @Override
    public final void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Batched draws from the parent are flushed first because the wrapper shares the parent's
        // buffer source.
        graphics.flush();
        FormGraphics logical = new FormGraphics(graphics, viewport);
        try {
            // Flooring keeps negative positions consistent: a logical -0.4 becomes -1, where a
            // cast would give 0.
            renderForm(logical,
                    (int) Math.floor(viewport.inverseX(mouseX)),
                    (int) Math.floor(viewport.inverseY(mouseY)), partialTick);
        } finally {
            // Any scissors that renderForm left open are popped here, even when it throws, so
            // later screen drawing is not clipped.
            logical.closeScissors();
            logical.flush();
        }
    }

    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    /**
     * Draws the registered widgets through the base render. Callers pass the logical graphics and
     * coordinates that renderForm received.
     */
    protected final void renderFormWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override public boolean mouseClicked(double x, double y, int button) {
        // Click positions keep their double precision; unlike render, they are not floored.
        return super.mouseClicked(viewport.inverseX(x), viewport.inverseY(y), button);
    }

    @Override public boolean mouseReleased(double x, double y, int button) {
        return super.mouseReleased(viewport.inverseX(x), viewport.inverseY(y), button);
    }

    @Override public void mouseMoved(double x, double y) {
        super.mouseMoved(viewport.inverseX(x), viewport.inverseY(y));
    }

    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return super.mouseDragged(viewport.inverseX(x), viewport.inverseY(y), button,
                viewport.inverseDelta(dx), viewport.inverseDelta(dy));
    }

    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Only the position is mapped back; scroll amounts pass through unscaled.
        return super.mouseScrolled(viewport.inverseX(x), viewport.inverseY(y), horizontal, vertical);
    }

    @Override
    public void setTooltipForNextRenderPass(
            List<FormattedCharSequence> tooltip,
            ClientTooltipPositioner positioner,
            boolean override) {
        // Pointer position and tooltip size are converted to form units, so the subclass
        // positioner works against the logical width and height. Sizes are rounded up, so at scale
        // 2 a 121-pixel tooltip counts as 61 units.
        super.setTooltipForNextRenderPass(tooltip, (sw, sh, mx, my, tw, th) -> {
            Vector2ic logical = positioner.positionTooltip(width, height,
                    (int) viewport.inverseX(mx), (int) viewport.inverseY(my),
                    (int) Math.ceil(tw / viewport.scale()),
                    (int) Math.ceil(th / viewport.scale()));
            // The mapped corner is clamped to the screen. If the tooltip is wider than the screen,
            // max wins and it sits at 0.
            return new Vector2i(
                    Math.max(0, Math.min(sw - tw, (int) viewport.x(logical.x()))),
                    Math.max(0, Math.min(sh - th, (int) viewport.y(logical.y()))));
        }, override);
    }

    /** 以逻辑表单坐标绘制，并将裁剪矩形换算为屏幕坐标。 */
    private static final class FormGraphics extends GuiGraphics {
        private final MindFormViewport viewport;
        /**
         * Counts scissors enabled through this wrapper that are not yet disabled.
         */
        private int scissorDepth;

        FormGraphics(GuiGraphics parent, MindFormViewport viewport) {
            super(Minecraft.getInstance(), parent.bufferSource());
            this.viewport = viewport;
            // 从父级 UI 当前的变换开始，再叠加视口偏移与缩放。
            pose().last().pose().set(parent.pose().last().pose());
            pose().translate(viewport.offsetX(), viewport.offsetY(), 0);
            pose().scale((float) viewport.scale(), (float) viewport.scale(), 1);
        }

        /**
         * Reporting the logical size lets code that centres against the GUI edges work in form
         * units.
         */
        @Override public int guiWidth() { return viewport.logicalWidth(); }
        @Override public int guiHeight() { return viewport.logicalHeight(); }

        @Override
        public void enableScissor(int minX, int minY, int maxX, int maxY) {
            scissorDepth++;
            // The min corner is floored and the max corner ceiled, so the screen rectangle covers
            // the whole logical one; 4.5..10.5 becomes 4..11.
            super.enableScissor(
                    (int) Math.floor(viewport.x(minX)),
                    (int) Math.floor(viewport.y(minY)),
                    (int) Math.ceil(viewport.x(maxX)),
                    (int) Math.ceil(viewport.y(maxY)));
        }

        @Override
        public void disableScissor() {
            super.disableScissor();
            scissorDepth--;
        }

        void closeScissors() {
            while (scissorDepth > 0) disableScissor();
        }

        @Override
        public boolean containsPointInScissor(int x, int y) {
            // Stored scissor rectangles are in screen space, so the point is mapped forward before
            // the test.
            return super.containsPointInScissor((int) viewport.x(x), (int) viewport.y(y));
        }
    }
}
