/*
 * Fits a logical layout into a physical area with one uniform scale and centring offsets. The x
 * and y methods map logical coordinates to screen positions, and the inverse methods map mouse
 * positions and drag deltas back into layout space.
 */
package com.sx.sporeaimod;

/** Scales a logical layout down to fit a physical area and centers it, never enlarging it. */
public record MindFormViewport(int physicalWidth, int physicalHeight,
                               int logicalWidth, int logicalHeight, double scale,
                               double offsetX, double offsetY) {
    public static MindFormViewport fit(int physicalWidth, int physicalHeight,
                                       int logicalWidth, int logicalHeight) {
        // Takes the tighter of the two axis ratios, capped at 1, and floors each physical size at
        // 1 so the scale stays positive. Example: physical 400x300 with logical 800x400 gives
        // ratios 0.5 and 0.75, so scale 0.5, offsetX 0 and offsetY (300-200)/2 = 50.
        double scale = Math.min(1.0, Math.min(
                Math.max(1, physicalWidth) / (double)logicalWidth,
                Math.max(1, physicalHeight) / (double)logicalHeight));
        return new MindFormViewport(physicalWidth, physicalHeight,
                logicalWidth, logicalHeight, scale,
                (physicalWidth - logicalWidth * scale) / 2.0,
                (physicalHeight - logicalHeight * scale) / 2.0);
    }

    public double x(double logicalX) { return offsetX + logicalX * scale; }
    public double y(double logicalY) { return offsetY + logicalY * scale; }
    /**
     * Undoes x(): subtracts the offset first, then divides by the scale.
     */
    public double inverseX(double mouseX) { return (mouseX - offsetX) / scale; }
    public double inverseY(double mouseY) { return (mouseY - offsetY) / scale; }
    public double inverseDelta(double delta) { return delta / scale; }
}
