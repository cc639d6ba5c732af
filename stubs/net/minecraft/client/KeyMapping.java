// Stand-in for Minecraft 1.21.1: net.minecraft.client.KeyMapping, a named key binding that counts its clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = InputConstants.Type.KEYSYM.getOrCreate(keyCode);
        ALL.add(this);
    }

    /**
     * Counts a click on every mapping bound to this key; Minecraft keeps one mapping per key and
     * clicks only that one.
     */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) mapping.clickCount++;
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(int keyCode, int scanCode) {
        return keyCode == -1
                ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }
}
