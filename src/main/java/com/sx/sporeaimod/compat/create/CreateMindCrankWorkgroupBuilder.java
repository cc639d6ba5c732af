/*
 * Builds the group of hand cranks that share the anchor block the given crank faces into. Every
 * crank that could attach to that anchor is listed with its validity. MindCrankWorkgroupRules then
 * selects members around the primary crank, up to the configured maximum of simultaneous cranks.
 * The result carries the primary position, the anchor as the operating position, and the members.
 */
package com.sx.sporeaimod.compat.create;

import com.simibubi.create.content.kinetics.crank.HandCrankBlock;
import com.simibubi.create.content.kinetics.crank.HandCrankBlockEntity;
import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.kinetics.MindCrankWorkgroupRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public final class CreateMindCrankWorkgroupBuilder {
    private CreateMindCrankWorkgroupBuilder() {}

    public record Workgroup(BlockPos primaryPos, BlockPos operatingPos, List<BlockPos> members) {
        /**
         * All positions are made immutable and the member list is copied, so a workgroup does not
         * change after construction.
         */
        public Workgroup {
            primaryPos = primaryPos.immutable();
            operatingPos = operatingPos.immutable();
            members = List.copyOf(members.stream().map(BlockPos::immutable).toList());
        }
    }

    public static Workgroup build(ServerLevel level, BlockPos primaryPos) {
        // Null here and below means there is no usable workgroup.
        if (level == null || primaryPos == null || !level.hasChunkAt(primaryPos)) return null;
        BlockState primaryState = level.getBlockState(primaryPos);
        if (!(primaryState.getBlock() instanceof HandCrankBlock)
                || !(level.getBlockEntity(primaryPos) instanceof HandCrankBlockEntity)) return null;
        Direction primaryFacing = primaryState.getValue(HandCrankBlock.FACING);
        // The anchor is the neighbour of the primary crank in its FACING direction.
        BlockPos anchor = primaryPos.relative(primaryFacing);
        // Every crank that could be attached to the same anchor block, one per facing
        List<MindCrankWorkgroupRules.Candidate> candidates = new ArrayList<>(Direction.values().length);
        for (Direction facing : Direction.values()) {
            // A crank facing this direction reaches the anchor from the opposite side; the primary
            // crank reappears here under its own facing.
            BlockPos crankPos = anchor.relative(facing.getOpposite());
            boolean loaded = level.hasChunkAt(crankPos);
            BlockState state = loaded ? level.getBlockState(crankPos) : null;
            // Unloaded or mismatched positions are still passed on, marked invalid.
            boolean valid = loaded && state.getBlock() instanceof HandCrankBlock
                    && state.getValue(HandCrankBlock.FACING) == facing
                    && level.getBlockEntity(crankPos) instanceof HandCrankBlockEntity;
            candidates.add(new MindCrankWorkgroupRules.Candidate(
                    crankPos.getX(), crankPos.getY(), crankPos.getZ(),
                    anchor.getX(), anchor.getY(), anchor.getZ(), valid));
        }
        List<MindCrankWorkgroupRules.Candidate> selected = MindCrankWorkgroupRules.build(
                primaryPos.getX(), primaryPos.getY(), primaryPos.getZ(),
                HiveConfig.MAX_SIMULTANEOUS_HAND_CRANKS.get(), candidates);
        if (selected.isEmpty()) return null;
        List<BlockPos> members = selected.stream()
                .map(candidate -> new BlockPos(candidate.x(), candidate.y(), candidate.z()))
                .toList();
        return new Workgroup(primaryPos.immutable(), anchor.immutable(), members);
    }
}
