// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.monster.Enemy, the marker interface of hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
