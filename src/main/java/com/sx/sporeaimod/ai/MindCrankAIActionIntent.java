/*
 * Listens to server chat and, for a player allowed to run world actions for their active Mind,
 * turns the message into crank work. A stop phrase either puts the Mind entity into standby, when
 * it is a HumanoidMindEntity with a crank task or crank behavior, or clears the task when only the
 * task exists. Otherwise, the message goes through PromptRouter, and only an action route with the
 * mechanical capability continues. A target block is then taken from the player's line of sight or
 * from MindCrankTargetResolver and assigned, with a backwards flag taken from reverse phrases.
 */
package com.sx.sporeaimod.ai;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindActionAuthority;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.behavior.MindPrimaryBehaviorService;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * Turns player chat into crank tasks for the active Mind: stop phrases end the
 * current crank work, mechanical action requests assign a crank target.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class MindCrankAIActionIntent {
    /**
     * Reach of the look ray in blocks, measured from the player's eyes along the look direction.
     */
    private static final double TARGET_RAYCAST_DISTANCE = 6.0D;

    private MindCrankAIActionIntent() {
    }

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        String message = event.getMessage().getString();
        if (message == null || message.isBlank()) {
            return;
        }

        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            return;
        }

        if (isStopRequest(message)) {
            Entity entity =
                    MindIdentityManager.findMindEntity(player.serverLevel().getServer(), mindId);
            boolean hasTask = MindCrankTaskService.task(mindId) != null;
            // The entity branch wins when the Mind is loaded as a HumanoidMindEntity, even with no
            // task, as long as its behavior is still crank.
            if (entity instanceof HumanoidMindEntity mind
                    && (hasTask
                    || mind.getPrimaryBehavior() == MindPrimaryBehavior.CRANK)) {
                MindPrimaryBehaviorService
                        .standbyAfterCrankStop(mind);
                return;
            }
            // Reached with a task only when the Mind entity is absent or not a HumanoidMindEntity,
            // so the task is cleared directly.
            if (hasTask) {
                MindCrankTaskService.clear(mindId);
                return;
            }
        }

        // A stop phrase with nothing to stop falls through to here, so the same message can still
        // start crank work if it routes as a mechanical action.
        PromptRouteDecision decision = PromptRouter.route(new PromptRouter.RouteInput(
                false, true, false, message, List.of()));
        if (decision.route() != AIRequestRoute.ACTION
                || !decision.capabilities().contains(AIActionCapability.MECHANICAL)) {
            return;
        }

        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(TARGET_RAYCAST_DISTANCE));
        BlockHitResult blockHit = player.serverLevel().clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // A miss leaves no preferred block, and the resolver chooses on its own; a null result
        // from it ends handling without any assignment.
        BlockPos preferredPos = blockHit.getType() == HitResult.Type.BLOCK
                ? blockHit.getBlockPos()
                : null;
        BlockPos targetPos = MindCrankTargetResolver.resolve(player, mindId, preferredPos);
        if (targetPos == null) {
            return;
        }

        ResourceKey<Level> dimension = player.serverLevel().dimension();
        MindCrankAIActionProducer.assign(
                player, mindId, dimension, targetPos, requestsBackwards(message));
    }

    private static boolean isStopRequest(String message) {
        // Lower-casing affects only the English words; matching is by substring, so any message
        // containing one of these phrases counts.
        String text = message == null ? "" : message.toLowerCase(Locale.ROOT);
        return text.contains("可以了")
                || text.contains("够了")
                || text.contains("停下")
                || text.contains("停手")
                || text.contains("停止")
                || text.contains("先停")
                || text.contains("别摇了")
                || text.contains("别再摇")
                || text.contains("不用摇")
                || text.contains("不用了")
                || text.contains("休息吧")
                || text.contains("stop")
                || text.contains("enough");
    }

    /**
     * Any listed phrase anywhere in the message sets the backwards flag passed to
     * MindCrankAIActionProducer.assign.
     */
    private static boolean requestsBackwards(String message) {
        String text = message == null ? "" : message.toLowerCase(Locale.ROOT);
        return text.contains("反方向")
                || text.contains("反向")
                || text.contains("反着")
                || text.contains("倒着")
                || text.contains("backward")
                || text.contains("reverse");
    }
}
