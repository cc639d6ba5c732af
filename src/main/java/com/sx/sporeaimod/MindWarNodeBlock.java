/*
 * Turns placing this block into a war-territory node for the placer's active mind, and turns
 * removing it into a report that the node's anchor was destroyed. setPlacedBy runs only on the
 * server for a server player. It resolves the mind, picks RESOURCE when the player is sneaking or
 * OUTPOST otherwise, and asks WarTerritoryService for a node id. onRemove later reads the node id
 * back from the MindWarNodeBlockEntity at the same position.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The mind war node: placing it claims an outpost (sneaking: a resource node) for the placer's mind. */
public final class MindWarNodeBlock extends Block implements EntityBlock {
    public MindWarNodeBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MindWarNodeBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Client-side calls and placement by any non-player stop here after the default handling,
        // so no node is created for them.
        if (!(level instanceof ServerLevel serverLevel) || !(placer instanceof ServerPlayer player)) {
            return;
        }
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        TerritoryNodeKind kind = player.isShiftKeyDown() ? TerritoryNodeKind.RESOURCE : TerritoryNodeKind.OUTPOST;
        // A null mind skips the service call entirely; both a missing mind and a null id from
        // placeWarNode end in the same failure message.
        UUID nodeId = mindId == null ? null
                : WarTerritoryService.placeWarNode(serverLevel, pos, mindId, kind, serverLevel.getGameTime());
        if (nodeId == null) {
            player.sendSystemMessage(Component.literal("§7战争节点未能归属任何心智：需要先绑定一个存活的心智。"));
        } else {
            player.sendSystemMessage(Component.literal("§a已建立" + (kind == TerritoryNodeKind.RESOURCE ? "资源节点" : "前哨节点")
                    + "，归属心智 " + MindIdentityManager.getDisplayName(serverLevel.getServer(), mindId) + "。"));
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The same-block check ignores state changes that keep this block, so only a real break or
        // replacement notifies the territory service. The block entity is read before
        // super.onRemove runs, while it still exists.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof MindWarNodeBlockEntity node) {
            // A node entity whose id is empty is removed without notifying the service.
            node.nodeId().ifPresent(nodeId -> WarTerritoryService.onAnchorDestroyed(serverLevel, nodeId,
                    serverLevel.getGameTime()));
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
