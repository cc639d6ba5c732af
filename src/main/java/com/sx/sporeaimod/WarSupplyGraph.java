/*
 * Finds which of one mind's active territory nodes in one dimension are supplied, meaning
 * reachable from a core node through a chain of links. A breadth-first search starts from every
 * core node. Two nodes are linked when they lie within linkDistance blocks in straight-line
 * distance and the caller's routeViable test accepts the pair. Invalid arguments give an empty
 * set, and a mind with no core node has no supplied nodes.
 */
package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;

public final class WarSupplyGraph {
    private WarSupplyGraph() {
    }

    public static Set<UUID> suppliedNodeIds(
            Collection<TerritoryNodeRecord> nodes,
            UUID ownerMindId,
            String dimension,
            int linkDistance,
            BiPredicate<BlockPos, BlockPos> routeViable
    ) {
        if (nodes == null
                || ownerMindId == null
                || dimension == null
                || routeViable == null
                || linkDistance < 0) {
            return Set.of();
        }

        // Only active nodes of this owner and dimension take part, so a chain never passes through
        // another mind's node or an inactive one.
        ArrayList<Candidate> candidates = new ArrayList<>();
        for (TerritoryNodeRecord node : nodes) {
            if (node != null
                    && node.active()
                    && ownerMindId.equals(node.ownerMindId())
                    && dimension.equals(node.dimension())) {
                candidates.add(new Candidate(node, BlockPos.of(node.packedPosition())));
            }
        }

        ArrayDeque<Integer> queue = new ArrayDeque<>();
        Set<Integer> visited = new HashSet<>();
        LinkedHashSet<UUID> supplied = new LinkedHashSet<>();
        for (int i = 0; i < candidates.size(); i++) {
            // Every core node counts as supplied, however far it is from other nodes.
            if (candidates.get(i).node().kind() == TerritoryNodeKind.CORE) {
                visited.add(i);
                queue.add(i);
                supplied.add(candidates.get(i).node().nodeId());
            }
        }

        // Distances are compared squared to avoid a square root: linkDistance 5 gives 25, so an
        // offset of (3, 0, 4) is in range and (3, 3, 4), at 34, is not.
        double maxDistanceSquared = (double) linkDistance * linkDistance;
        while (!queue.isEmpty()) {
            Candidate from = candidates.get(queue.remove());
            // Each node taken from the queue is tested against every unvisited candidate, so the
            // work grows with the square of the candidate count.
            for (int i = 0; i < candidates.size(); i++) {
                if (visited.contains(i)) {
                    continue;
                }
                Candidate to = candidates.get(i);
                // Differences are taken as long and squared as double, so large coordinates cannot
                // overflow int.
                long dx = (long) to.position().getX() - from.position().getX();
                long dy = (long) to.position().getY() - from.position().getY();
                long dz = (long) to.position().getZ() - from.position().getZ();
                double distanceSquared = (double) dx * dx + (double) dy * dy + (double) dz * dz;
                // routeViable is only called once the distance test passes, with the already
                // supplied node first and the candidate second.
                if (distanceSquared <= maxDistanceSquared
                        && routeViable.test(from.position(), to.position())) {
                    visited.add(i);
                    queue.add(i);
                    supplied.add(to.node().nodeId());
                }
            }
        }
        return Set.copyOf(supplied);
    }

    private record Candidate(TerritoryNodeRecord node, BlockPos position) {
    }
}
