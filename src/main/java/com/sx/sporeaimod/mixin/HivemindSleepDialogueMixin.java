/*
 * Adds sporeai$triggerSleepDialogue to HivemindAIController through the SleepDialogueBridge
 * interface. It queues an OTHER HiveEvent with intensity 1 through the controller's private
 * addPendingEvent, asking the AI for one or two natural bedtime lines from the HumanoidMindEntity
 * lying in a spare bed near the sleeping player.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.HiveEvent;
import com.sx.sporeaimod.HivemindAIController;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.SleepDialogueBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(HivemindAIController.class)
public abstract class HivemindSleepDialogueMixin implements SleepDialogueBridge {

    @Shadow
    private static void addPendingEvent(ServerPlayer player, HiveEvent event) {
        // Never runs: the shadow body is discarded and calls go to the controller's real
        // addPendingEvent.
        throw new AssertionError();
    }

    @Override
    @Unique
    public void sporeai$triggerSleepDialogue(ServerPlayer player, HumanoidMindEntity mindGirl, BlockPos bedPos) {
        if (player == null || mindGirl == null || bedPos == null) {
            return;
        }

        long gameTime = player.serverLevel().getGameTime();
        String eventMsg = String.format(
                "【陪睡事件】主人刚刚入睡。心智娘没有占用主人的床，而是在主人附近找到了一张额外的空床，并主动躺下陪伴。床位大致位于 X=%d Y=%d Z=%d。请根据当前好感度、最近对话、长期记忆和人格，自然地说一句到两句睡前的话。不要提及系统、AI、事件、坐标或代码；不要使用固定晚安模板，要像真正躺在主人附近的人类少女一样自然表达陪伴、依恋、安心或者病娇式占有欲。",
                bedPos.getX(), bedPos.getY(), bedPos.getZ()
        );

        addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, gameTime, eventMsg, 1, true));
    }
}
