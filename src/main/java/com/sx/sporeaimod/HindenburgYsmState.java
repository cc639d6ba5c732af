package com.sx.sporeaimod;

/**
 * Computes the Hindenburg's YSM model/action state.
 * 计算飞艇应使用的 YSM 模型/动作状态。
 */
final class HindenburgYsmState {

    static String model(boolean overclocked) {
        return "calamity_hindenburg_wine_v1" + (overclocked ? "_overclocked" : "");
    }

    static String action(int action, long age) {
        // Only the first ticks of an action map to an animation
        if (age < 0L || age > 10L) {
            return "";
        }
        return switch (action) {
            case 3 -> "extra3";
            case 4 -> "extra4";
            default -> "";
        };
    }
}
