/*
 * Holds at most one validated binding of a mind id to a node id and node kind, where the kind must
 * be OUTPOST or RESOURCE. A first bind sets it, and later binds succeed only for identical values.
 * A rebind swaps just the mind. Tags are read through the same validation, so malformed data reads
 * as unbound.
 */
package com.sx.sporeaimod;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

final class MindWarNodeOwnershipState {
    /**
     * Null means unbound; every non-null value has passed validated.
     */
    private Snapshot snapshot;

    record Snapshot(UUID mindId, TerritoryNodeKind kind, UUID nodeId) {
    }

    Optional<Snapshot> snapshot() {
        return Optional.ofNullable(snapshot);
    }

    Optional<UUID> mindId() {
        return snapshot().map(Snapshot::mindId);
    }

    Optional<UUID> nodeId() {
        return snapshot().map(Snapshot::nodeId);
    }

    Optional<TerritoryNodeKind> nodeKind() {
        return snapshot().map(Snapshot::kind);
    }

    boolean bind(UUID mindId, TerritoryNodeKind kind, UUID nodeId) {
        Optional<Snapshot> requested = validated(mindId, kind, nodeId);
        if (requested.isEmpty()) {
            return false;
        }
        if (snapshot == null) {
            snapshot = requested.get();
            return true;
        }
        // For example, a node bound to mind A rejects a bind for mind B and keeps A; rebind is the
        // only way to change the mind.
        return snapshot.equals(requested.get());
    }

    boolean rebind(UUID mindId) {
        if (snapshot == null) {
            return false;
        }
        // Kind and node id are kept, and the new mind must still be non-null, non-zero and
        // different from the node id.
        Optional<Snapshot> requested = validated(mindId, snapshot.kind(), snapshot.nodeId());
        if (requested.isEmpty()) {
            return false;
        }
        snapshot = requested.get();
        return true;
    }

    void saveToDisk(CompoundTag tag) {
        // An unbound state writes no keys, which snapshotFromTag reads back as empty.
        snapshot().ifPresent(value -> {
            tag.putUUID("MindId", value.mindId());
            tag.putUUID("NodeId", value.nodeId());
            tag.putString("NodeKind", value.kind().name());
        });
    }

    boolean loadFromDisk(CompoundTag tag) {
        Optional<Snapshot> loaded = snapshotFromTag(tag);
        // A missing or invalid tag clears any existing binding, not just fails to set one.
        snapshot = loaded.orElse(null);
        return loaded.isPresent();
    }

    static Optional<Snapshot> snapshotFromTag(CompoundTag tag) {
        if (tag == null || !tag.hasUUID("MindId") || !tag.hasUUID("NodeId")) {
            return Optional.empty();
        }
        TerritoryNodeKind kind;
        try {
            // A missing or unknown kind name makes valueOf throw, and the tag is then treated as
            // unbound.
            kind = TerritoryNodeKind.valueOf(tag.getString("NodeKind"));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
        return validated(tag.getUUID("MindId"), kind, tag.getUUID("NodeId"));
    }

    private static Optional<Snapshot> validated(UUID mindId, TerritoryNodeKind kind, UUID nodeId) {
        if (mindId == null
                || nodeId == null
                || kind == null
                || isZero(mindId)
                || isZero(nodeId)
                || mindId.equals(nodeId)
                || (kind != TerritoryNodeKind.OUTPOST && kind != TerritoryNodeKind.RESOURCE)) {
            return Optional.empty();
        }
        return Optional.of(new Snapshot(mindId, kind, nodeId));
    }

    private static boolean isZero(UUID value) {
        return value.getMostSignificantBits() == 0L && value.getLeastSignificantBits() == 0L;
    }
}
