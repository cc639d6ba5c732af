// Stand-in for Minecraft 1.21.1: net.minecraft.client.resources.model.ModelManager, the baked model registry (empty here).
package net.minecraft.client.resources.model;

public class ModelManager {
}
