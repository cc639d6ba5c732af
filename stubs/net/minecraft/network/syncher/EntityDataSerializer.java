// Stand-in for Minecraft 1.21.1: net.minecraft.network.syncher.EntityDataSerializer, the value type of a synced entity field.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {}
