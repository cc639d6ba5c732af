/*
 * Converts territory node, war front and pending node transfer records to and from NBT compound
 * tags, and edits in-memory maps of those records when a mind is removed or its id is migrated.
 * Loading never throws on bad data: each single-tag reader returns empty for a malformed tag, and
 * the bulk readers skip such tags and key the survivors by record id. The save helpers sort
 * records by id, so the same state is always written in the same order. removeStateFor and
 * migrateMindId mutate the maps they are given and report whether anything changed.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;

/**
 * Pure snapshot rules for saving and loading the shared theater's node,
 * front and pending transfer records.
 */
public final class WarTheaterPersistenceRules {
    /**
     * Dimension ids are checked part by part in canonicalDimension. Namespaces allow lowercase
     * letters, digits, underscore, dot and hyphen, and paths additionally allow a slash.
     */
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9/._-]+");
    /**
     * enforcePendingTransferCap trims the pending transfer list down to this many records.
     */
    public static final int MAX_PENDING_NODE_TRANSFERS = 256;

    private WarTheaterPersistenceRules() {}

    /**
     * The three optional UUIDs are written only when they are non-null, and nodeFromTag reads an
     * absent key back as null. Kind is stored by enum constant name, so a tag whose name no longer
     * matches a constant fails to load.
     */
    public static CompoundTag nodeToTag(TerritoryNodeRecord node) {
        Objects.requireNonNull(node, "node");
        CompoundTag tag = new CompoundTag();
        tag.putUUID("NodeId", node.nodeId());
        if (node.ownerMindId() != null) tag.putUUID("OwnerMind", node.ownerMindId());
        tag.putString("Kind", node.kind().name());
        tag.putString("Dimension", node.dimension());
        tag.putLong("Position", node.packedPosition());
        tag.putInt("ControlRadius", node.controlRadius());
        tag.putBoolean("Active", node.active());
        if (node.physicalAnchorId() != null) tag.putUUID("PhysicalAnchor", node.physicalAnchorId());
        tag.putInt("GarrisonCapacity", node.garrisonCapacity());
        tag.putInt("AbstractReserve", node.abstractReserve());
        tag.putDouble("CaptureProgress", node.captureProgress());
        if (node.contestingMindId() != null) tag.putUUID("ContestingMind", node.contestingMindId());
        tag.putLong("CreatedTick", node.createdTick());
        tag.putLong("LastAuthoritativeUpdateTick", node.lastAuthoritativeUpdateTick());
        return tag;
    }

    public static Optional<TerritoryNodeRecord> nodeFromTag(CompoundTag tag) {
        // NodeId is mandatory. An optional UUID key may be missing, but if it is present with a
        // non-UUID value, the whole node is rejected rather than having that field silently
        // nulled.
        if (tag == null || !tag.hasUUID("NodeId")) return Optional.empty();
        if (hasInvalidOptionalUuid(tag, "OwnerMind") || hasInvalidOptionalUuid(tag, "PhysicalAnchor")
                || hasInvalidOptionalUuid(tag, "ContestingMind")) {
            return Optional.empty();
        }
        // The stored dimension is normalised before use. For example, "overworld" loads as
        // "minecraft:overworld", and anything that fails validation drops the node.
        Optional<String> dimension = canonicalDimension(tag.getString("Dimension"));
        if (dimension.isEmpty()) return Optional.empty();
        TerritoryNodeKind kind;
        try {
            // Unlike fronts, an unknown or blank kind rejects the node instead of falling back to
            // a default.
            kind = TerritoryNodeKind.valueOf(tag.getString("Kind"));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
        // Any IllegalArgumentException raised by the record constructor for the read values is
        // reported as an unreadable tag.
        try {
            return Optional.of(new TerritoryNodeRecord(
                    tag.getUUID("NodeId"), optionalUuid(tag, "OwnerMind"),
                    kind, dimension.get(), tag.getLong("Position"), tag.getInt("ControlRadius"),
                    tag.getBoolean("Active"), optionalUuid(tag, "PhysicalAnchor"), tag.getInt("GarrisonCapacity"),
                    tag.getInt("AbstractReserve"), tag.getDouble("CaptureProgress"),
                    optionalUuid(tag, "ContestingMind"), tag.getLong("CreatedTick"),
                    tag.getLong("LastAuthoritativeUpdateTick")));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    public static CompoundTag frontToTag(WarFrontRecord front) {
        Objects.requireNonNull(front, "front");
        CompoundTag tag = new CompoundTag();
        tag.putUUID("FrontId", front.frontId());
        tag.putUUID("FirstMind", front.firstMindId());
        tag.putUUID("SecondMind", front.secondMindId());
        tag.putUUID("FirstNode", front.firstNodeId());
        tag.putUUID("SecondNode", front.secondNodeId());
        tag.putString("Status", front.status().name());
        tag.putDouble("Control", front.control());
        tag.putInt("FirstCommittedStrength", front.firstCommittedStrength());
        tag.putInt("FirstReserve", front.firstReserve());
        tag.putString("FirstObjective", front.firstObjective().name());
        tag.putInt("SecondCommittedStrength", front.secondCommittedStrength());
        tag.putInt("SecondReserve", front.secondReserve());
        tag.putString("SecondObjective", front.secondObjective().name());
        tag.putLong("LastLoadedBattleTick", front.lastLoadedBattleTick());
        tag.putLong("LastBackgroundSimulationTick", front.lastBackgroundSimulationTick());
        return tag;
    }

    /**
     * All five ids must be present as UUIDs. Status and objectives fall back to SCOUTING and NONE
     * when blank or unrecognised, so a front with a stale enum name still loads.
     */
    public static Optional<WarFrontRecord> frontFromTag(CompoundTag tag) {
        if (tag == null || !hasRequiredUuids(tag, "FrontId", "FirstMind", "SecondMind", "FirstNode", "SecondNode")) {
            return Optional.empty();
        }
        WarFrontStatus status = enumOrDefault(WarFrontStatus.class, tag.getString("Status"), WarFrontStatus.SCOUTING);
        WarFrontRecord.Objective firstObjective = enumOrDefault(WarFrontRecord.Objective.class,
                tag.getString("FirstObjective"), WarFrontRecord.Objective.NONE);
        WarFrontRecord.Objective secondObjective = enumOrDefault(WarFrontRecord.Objective.class,
                tag.getString("SecondObjective"), WarFrontRecord.Objective.NONE);
        try {
            return Optional.of(new WarFrontRecord(
                    tag.getUUID("FrontId"), tag.getUUID("FirstMind"), tag.getUUID("SecondMind"),
                    tag.getUUID("FirstNode"), tag.getUUID("SecondNode"), status, tag.getDouble("Control"),
                    tag.getInt("FirstCommittedStrength"), tag.getInt("FirstReserve"), firstObjective,
                    tag.getInt("SecondCommittedStrength"), tag.getInt("SecondReserve"), secondObjective,
                    tag.getLong("LastLoadedBattleTick"), tag.getLong("LastBackgroundSimulationTick")));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Returns a mutable LinkedHashMap in input order, and an empty one for a null collection. If
     * two tags share a node id, the later record wins but keeps the first one's position.
     */
    public static Map<UUID, TerritoryNodeRecord> nodesFromTags(Collection<CompoundTag> tags) {
        Map<UUID, TerritoryNodeRecord> result = new LinkedHashMap<>();
        if (tags == null) return result;
        for (CompoundTag tag : tags) {
            nodeFromTag(tag).ifPresent(node -> result.put(node.nodeId(), node));
        }
        return result;
    }

    /**
     * Same loading rules as nodesFromTags: unreadable tags are skipped, the later duplicate wins,
     * and input order is kept.
     */
    public static Map<UUID, WarFrontRecord> frontsFromTags(Collection<CompoundTag> tags) {
        Map<UUID, WarFrontRecord> result = new LinkedHashMap<>();
        if (tags == null) return result;
        for (CompoundTag tag : tags) {
            frontFromTag(tag).ifPresent(front -> result.put(front.frontId(), front));
        }
        return result;
    }

    /**
     * Null entries are dropped and the rest are ordered by the UUID's string form, not
     * UUID.compareTo. The result is an unmodifiable list.
     */
    public static List<TerritoryNodeRecord> sortNodesForSave(Collection<TerritoryNodeRecord> nodes) {
        if (nodes == null || nodes.isEmpty()) return List.of();
        return nodes.stream().filter(Objects::nonNull)
                .sorted(Comparator.comparing(node -> node.nodeId().toString())).toList();
    }

    /**
     * Ordered by the front id's string form after dropping nulls, giving a repeatable save order.
     */
    public static List<WarFrontRecord> sortFrontsForSave(Collection<WarFrontRecord> fronts) {
        if (fronts == null || fronts.isEmpty()) return List.of();
        return fronts.stream().filter(Objects::nonNull)
                .sorted(Comparator.comparing(front -> front.frontId().toString())).toList();
    }

    /**
     * A null record produces an empty tag, which transferFromTag then rejects because NodeId is
     * missing.
     */
    public static CompoundTag transferToTag(WarNodeTransferRecord record) {
        CompoundTag tag = new CompoundTag();
        if (record == null) return tag;
        tag.putUUID("NodeId", record.nodeId());
        tag.putUUID("WinnerMind", record.winnerMindId());
        tag.putUUID("LoserMind", record.loserMindId());
        tag.putLong("RequestedTick", record.requestedTick());
        return tag;
    }

    /**
     * All three mind and node ids are required. Both IllegalArgumentException and
     * NullPointerException from the record constructor are reported as an empty result.
     */
    public static Optional<WarNodeTransferRecord> transferFromTag(CompoundTag tag) {
        if (tag == null || !tag.hasUUID("NodeId") || !tag.hasUUID("WinnerMind")
                || !tag.hasUUID("LoserMind")) return Optional.empty();
        try {
            return Optional.of(new WarNodeTransferRecord(tag.getUUID("NodeId"),
                    tag.getUUID("WinnerMind"), tag.getUUID("LoserMind"), tag.getLong("RequestedTick")));
        } catch (IllegalArgumentException | NullPointerException contradiction) {
            return Optional.empty();
        }
    }

    /**
     * Copies the collection before sorting so the caller's collection is not reordered. Ordering
     * uses UUID's natural compareTo, and the result is immutable.
     */
    public static List<WarNodeTransferRecord> sortPendingTransfersForSave(
            Collection<WarNodeTransferRecord> transfers) {
        if (transfers == null || transfers.isEmpty()) return List.of();
        List<WarNodeTransferRecord> sorted = new ArrayList<>(transfers);
        sorted.sort(Comparator.comparing(WarNodeTransferRecord::nodeId));
        return List.copyOf(sorted);
    }

    /**
     * Enforces the pending transfer bound: retain only the newest records, with
     * UUIDs breaking equal-tick ties for deterministic results.
     */
    public static void enforcePendingTransferCap(List<WarNodeTransferRecord> transfers) {
        // Lists at or below the cap are left untouched. For example, with 300 records they are
        // sorted by requestedTick descending, ties go to the lower nodeId, and the first 256 are
        // kept, so the 44 oldest are dropped. The caller's list is rewritten in place, so it must
        // be modifiable, and it ends up newest-first rather than in its previous order.
        if (transfers == null || transfers.size() <= MAX_PENDING_NODE_TRANSFERS) return;
        List<WarNodeTransferRecord> newestFirst = new ArrayList<>(transfers);
        newestFirst.sort(Comparator.comparingLong(WarNodeTransferRecord::requestedTick).reversed()
                .thenComparing(WarNodeTransferRecord::nodeId));
        transfers.clear();
        transfers.addAll(newestFirst.subList(0, MAX_PENDING_NODE_TRANSFERS));
    }

    /**
     * Works in three passes: it deletes nodes the mind owns and records their ids, clears the
     * mind's contest on other nodes, then deletes fronts tied to the mind or to a deleted node. A
     * null mind id leaves both maps untouched and returns false.
     */
    public static boolean removeStateFor(
            Map<UUID, TerritoryNodeRecord> nodes, Map<UUID, WarFrontRecord> fronts, UUID mindId) {
        if (mindId == null) return false;
        Set<UUID> removedNodeIds = new HashSet<>();
        boolean changed = nodes.entrySet().removeIf(entry -> {
            TerritoryNodeRecord node = entry.getValue();
            boolean remove = node != null && mindId.equals(node.ownerMindId());
            if (remove) removedNodeIds.add(node.nodeId());
            return remove;
        });
        // Iterates over a snapshot of the entries, because the loop writes replacement records
        // back into the same map.
        for (Map.Entry<UUID, TerritoryNodeRecord> entry : List.copyOf(nodes.entrySet())) {
            TerritoryNodeRecord node = entry.getValue();
            if (node == null || !mindId.equals(node.contestingMindId())) continue;
            // The contest ends, so capture progress resets to 0.0 and the contesting mind becomes
            // null. Owner and all other fields are kept.
            nodes.put(entry.getKey(), new TerritoryNodeRecord(
                    node.nodeId(), node.ownerMindId(), node.kind(), node.dimension(), node.packedPosition(),
                    node.controlRadius(), node.active(), node.physicalAnchorId(), node.garrisonCapacity(),
                    node.abstractReserve(), 0.0, null,
                    node.createdTick(), node.lastAuthoritativeUpdateTick()));
            changed = true;
        }
        // Only node ids removed in this call count here; fronts pointing at nodes that were
        // already absent before the call are not affected.
        boolean removedFront = fronts.entrySet().removeIf(entry -> {
            WarFrontRecord front = entry.getValue();
            return front != null && (mindId.equals(front.firstMindId()) || mindId.equals(front.secondMindId())
                    || removedNodeIds.contains(front.firstNodeId()) || removedNodeIds.contains(front.secondNodeId()));
        });
        return changed || removedFront;
    }

    /**
     * Replaces every occurrence of source with target as node owner, node contester and either
     * side of a front. Returns false without touching the maps if either id is null or they are
     * equal.
     */
    public static boolean migrateMindId(
            Map<UUID, TerritoryNodeRecord> nodes,
            Map<UUID, WarFrontRecord> fronts,
            UUID source,
            UUID target) {
        if (source == null || target == null || source.equals(target)) return false;
        boolean changed = false;
        for (Map.Entry<UUID, TerritoryNodeRecord> entry : List.copyOf(nodes.entrySet())) {
            TerritoryNodeRecord node = entry.getValue();
            if (node == null) continue;
            UUID owner = source.equals(node.ownerMindId()) ? target : node.ownerMindId();
            UUID contester = source.equals(node.contestingMindId()) ? target : node.contestingMindId();
            // Nodes that reference source in neither field are skipped, so changed reflects only
            // real rewrites.
            if (Objects.equals(owner, node.ownerMindId()) && Objects.equals(contester, node.contestingMindId())) {
                continue;
            }
            // The replacement is stored under node.nodeId() rather than the entry key, which
            // matches maps keyed by node id as nodesFromTags builds them.
            nodes.put(node.nodeId(), new TerritoryNodeRecord(
                    node.nodeId(), owner, node.kind(), node.dimension(), node.packedPosition(),
                    node.controlRadius(), node.active(), node.physicalAnchorId(), node.garrisonCapacity(),
                    node.abstractReserve(), node.captureProgress(), contester,
                    node.createdTick(), node.lastAuthoritativeUpdateTick()));
            changed = true;
        }
        for (Map.Entry<UUID, WarFrontRecord> entry : List.copyOf(fronts.entrySet())) {
            WarFrontRecord front = entry.getValue();
            if (front == null) continue;
            UUID first = source.equals(front.firstMindId()) ? target : front.firstMindId();
            UUID second = source.equals(front.secondMindId()) ? target : front.secondMindId();
            // A front whose two sides become the same mind is deleted. For example, a front
            // between A and B, after migrating A to B, would read B against B and is removed.
            if (first.equals(second)) {
                fronts.remove(front.frontId());
                changed = true;
                continue;
            }
            // Fronts that do not involve source keep their existing record and do not set changed.
            if (first.equals(front.firstMindId()) && second.equals(front.secondMindId())) continue;
            fronts.put(front.frontId(), new WarFrontRecord(
                    front.frontId(), first, second, front.firstNodeId(), front.secondNodeId(),
                    front.status(), front.control(), front.firstCommittedStrength(), front.firstReserve(),
                    front.firstObjective(), front.secondCommittedStrength(), front.secondReserve(),
                    front.secondObjective(), front.lastLoadedBattleTick(), front.lastBackgroundSimulationTick()));
            changed = true;
        }
        return changed;
    }

    /**
     * Surrounding whitespace is trimmed, and a missing namespace defaults to minecraft. For
     * example, " the_nether " becomes "minecraft:the_nether". "a:b:c" fails the second-colon
     * check, ":x" fails because its namespace is empty, and "Minecraft:x" fails the lowercase
     * pattern.
     */
    static Optional<String> canonicalDimension(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        String value = raw.trim();
        int separator = value.indexOf(':');
        String namespace = separator < 0 ? "minecraft" : value.substring(0, separator);
        String path = separator < 0 ? value : value.substring(separator + 1);
        if (namespace.isEmpty() || path.isEmpty() || value.indexOf(':', separator + 1) >= 0
                || !NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches()) {
            return Optional.empty();
        }
        return Optional.of(namespace + ":" + path);
    }

    private static UUID optionalUuid(CompoundTag tag, String key) {
        return tag.hasUUID(key) ? tag.getUUID(key) : null;
    }

    /**
     * An absent key is acceptable; only a key holding a value that hasUUID does not recognise
     * counts as invalid.
     */
    private static boolean hasInvalidOptionalUuid(CompoundTag tag, String key) {
        return tag.contains(key) && !tag.hasUUID(key);
    }

    /**
     * Stops at the first key that is not a readable UUID; with no keys it returns true.
     */
    private static boolean hasRequiredUuids(CompoundTag tag, String... keys) {
        for (String key : keys) if (!tag.hasUUID(key)) return false;
        return true;
    }

    /**
     * A null, blank or unmatched name yields the fallback. Matching is by exact, case-sensitive
     * constant name.
     */
    private static <E extends Enum<E>> E enumOrDefault(Class<E> type, String raw, E fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            return Enum.valueOf(type, raw);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
