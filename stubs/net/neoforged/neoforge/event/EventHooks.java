// Stand-in for NeoForge 21.1: net.neoforged.neoforge.event.EventHooks, helpers that post griefing and block-destroy events.
package net.neoforged.neoforge.event;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;

public final class EventHooks {
    private EventHooks() {
    }

    public static boolean canEntityGrief(Level level, Entity entity) {
        boolean rule = level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
        if (entity == null) return rule;
        return NeoForge.EVENT_BUS.post(new EntityMobGriefingEvent(entity, rule)).canGrief();
    }

    public static boolean onEntityDestroyBlock(LivingEntity entity, BlockPos pos, BlockState state) {
        return !NeoForge.EVENT_BUS.post(new LivingDestroyBlockEvent(entity, pos, state)).isCanceled();
    }
}
