// Stand-in for Minecraft 1.21.1: net.minecraft.client.gui.narration.NarrationElementOutput, the narrator's text sink (narration is not produced here).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
