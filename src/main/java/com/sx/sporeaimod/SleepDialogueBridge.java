/*
 * Declares one hook receiving a server player, a HumanoidMindEntity and a bed position.
 */
package com.sx.sporeaimod;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public interface SleepDialogueBridge {
    void sporeai$triggerSleepDialogue(ServerPlayer player, HumanoidMindEntity mind, BlockPos bedPos);
}
