// Stand-in for Minecraft 1.21.1: net.minecraft.client.renderer.entity.EntityRenderDispatcher, dispatches entities to renderers (mixin target only).
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
