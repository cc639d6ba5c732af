/*
 * Geometry helpers for the beam visual. One computes an anchor offset on the model, turned by
 * pitch and yaw. The other two give weights in the range 0 to 1 that fade a launch effect and
 * track a fall.
 */
package com.sx.sporeaimod;

public final class VerfallEffectMath {
    /**
     * Scale factor applied to the y and z model offsets of both anchor kinds.
     */
    private static final double UNIT = .0809375;
    private VerfallEffectMath() {
    }

    public record Point(double x, double y, double z) {
    }

    public static Point anchor(boolean electric, float bodyYaw, float headYaw, float pitch) {
        double x = electric ? .356125 : 0;
        double y = (electric ? 6.2 : 26.8) * UNIT;
        double z = (electric ? 5.25 : 4.3) * UNIT;
        // 电击锚点先随俯仰角旋转并抬到头部高度，再统一按偏航角绕竖直轴旋转
        if (electric) {
            double p = Math.toRadians(pitch);
            double nextY = y * Math.cos(p) + z * Math.sin(p);
            z = z * Math.cos(p) - y * Math.sin(p);
            y = nextY + 2.56571875;
        }
        // The electric anchor turns with the head's yaw, the other anchor with the body's yaw. The
        // angle is negated before rotating about the vertical axis.
        double yaw = Math.toRadians(-(electric ? headYaw : bodyYaw));
        return new Point(x * Math.cos(yaw) + z * Math.sin(yaw), y,
                z * Math.cos(yaw) - x * Math.sin(yaw));
    }

    public static double launchWeight(int age, double travel) {
        // t is the larger of age/12 and travel/8, capped at 1. Age 6 and travel 2 give t=0.5 and
        // weight 0.25; the weight reaches 0 at age 12 or travel 8.
        double t = Math.min(1, Math.max(
                Math.max(0, age) / 12.0, Math.max(0, travel) / 8.0));
        return (1 - t) * (1 - t);
    }

    public static double fallingWeight(double launchY, double currentY, double groundY) {
        // A launch within 0.01 above the ground gives 0, which avoids a near-zero divisor. Launch
        // 10, ground 0, current 5 gives 0.5.
        if (launchY <= groundY + .01) return 0;
        return Math.max(0, Math.min(1,
                (currentY - groundY) / (launchY - groundY)));
    }
}
