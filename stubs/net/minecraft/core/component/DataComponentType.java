// Stand-in for Minecraft 1.21.1: net.minecraft.core.component.DataComponentType, the key of one typed item data component.
package net.minecraft.core.component;

public interface DataComponentType<T> {}
