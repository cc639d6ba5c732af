// Stand-in for Minecraft 1.21.1: com.mojang.blaze3d.platform.Window, the game window (no real window here).
package com.mojang.blaze3d.platform;

public final class Window {
    private final int guiScaledWidth = 427;
    private final int guiScaledHeight = 240;

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
