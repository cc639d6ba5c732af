// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.block.state.properties.BedPart, which half of a bed a block is.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD, FOOT
}
