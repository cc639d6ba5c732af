// Stand-in for Minecraft 1.21.1: net.minecraft.advancements.AdvancementType, the frame of an advancement (task, challenge, goal).
package net.minecraft.advancements;

public enum AdvancementType {
    TASK,
    CHALLENGE,
    GOAL
}
