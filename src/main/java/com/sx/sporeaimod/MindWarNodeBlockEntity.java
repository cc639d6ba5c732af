/*
 * Block entity that holds one mind-war node's ownership. Binding happens on the server, and the
 * ownership fields are saved to NBT. The same fields form the client update tag. On the client
 * that tag is parsed into a separate snapshot rather than into the ownership state.
 */
package com.sx.sporeaimod;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class MindWarNodeBlockEntity extends BlockEntity {
    private final MindWarNodeOwnershipState ownership = new MindWarNodeOwnershipState();
    /**
     * Filled only by handleUpdateTag and cleared by loadAdditional. It is never written to disk.
     */
    private Optional<MindWarNodeOwnershipState.Snapshot> clientSnapshot = Optional.empty();

    public MindWarNodeBlockEntity(BlockPos pos, BlockState state) {
        // Raw cast, because the registry entry's generic type is not the exact BlockEntityType of
        // this class.
        super((BlockEntityType) WarTheaterRegistration.MIND_WAR_NODE_BE.get(), pos, state);
    }

    public Optional<UUID> mindId() {
        return ownership.mindId();
    }

    public Optional<UUID> nodeId() {
        return ownership.nodeId();
    }

    public Optional<TerritoryNodeKind> nodeKind() {
        return ownership.nodeKind();
    }

    Optional<MindWarNodeOwnershipState.Snapshot> clientSnapshot() {
        return clientSnapshot;
    }

    boolean bind(UUID mindId, TerritoryNodeKind kind, UUID nodeId) {
        // Client-side calls are refused. With a null level (not yet placed), binding is allowed.
        if (getLevel() != null && getLevel().isClientSide()) {
            return false;
        }
        // A repeat bind with identical values returns true without marking the chunk dirty,
        // because nothing changed.
        boolean wasUnbound = ownership.snapshot().isEmpty();
        if (!ownership.bind(mindId, kind, nodeId)) {
            return false;
        }
        if (wasUnbound) {
            setChanged();
        }
        return true;
    }

    boolean rebind(UUID mindId) {
        if (getLevel() != null && getLevel().isClientSide()) {
            return false;
        }
        if (!ownership.rebind(mindId)) {
            return false;
        }
        // Unlike bind, each successful rebind marks the block entity dirty, since the mind id may
        // differ.
        setChanged();
        return true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ownership.saveToDisk(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        ownership.loadFromDisk(tag);
        // Any stale client snapshot is dropped once full saved data is loaded.
        clientSnapshot = Optional.empty();
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries only the ownership keys, and nothing when unbound.
        CompoundTag tag = new CompoundTag();
        ownership.saveToDisk(tag);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Only clientSnapshot is updated; super is not called and ownership is left as it is.
        clientSnapshot = MindWarNodeOwnershipState.snapshotFromTag(tag);
    }
}
