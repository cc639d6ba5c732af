// Stand-in for Minecraft 1.21.1: net.minecraft.client.resources.language.LanguageManager, the selected client language.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private final String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public String getSelected() {
        return selected;
    }
}
