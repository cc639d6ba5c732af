// Stand-in for Minecraft 1.21.1: net.minecraft.advancements.Advancement, an advancement's definition (here its parent and display).
package net.minecraft.advancements;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display) {
}
