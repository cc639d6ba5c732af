// Stand-in for Minecraft 1.21.1: net.minecraft.tags.TagKey, the name of a tag of registry entries.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceLocation location) {
}
