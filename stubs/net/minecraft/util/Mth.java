// Stand-in for Minecraft 1.21.1: net.minecraft.util.Mth, math helpers.
package net.minecraft.util;

public class Mth {
    public static final float PI = (float) Math.PI;

    /**
     * Exact Math.sin and Math.cos here; Minecraft reads a table, so results differ slightly.
     */
    public static float sin(float value) { return (float) Math.sin(value); }

    public static float cos(float value) { return (float) Math.cos(value); }

    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }

    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }

    public static float wrapDegrees(float value) {
        float f = value % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    public static float rotLerp(float delta, float start, float end) {
        return start + delta * wrapDegrees(end - start);
    }
}
