// Stand-in for Minecraft 1.21.1: net.minecraft.client.gui.narration.NarratableEntry, an element the narrator can read.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    void updateNarration(NarrationElementOutput output);
}
