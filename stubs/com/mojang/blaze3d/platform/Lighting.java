// Stand-in for Minecraft 1.21.1: com.mojang.blaze3d.platform.Lighting, GL lighting presets (no-ops here).
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void setupForEntityInInventory() {
    }

    public static void setupFor3DItems() {
    }
}
