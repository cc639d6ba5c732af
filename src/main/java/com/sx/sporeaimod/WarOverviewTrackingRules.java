/*
 * Turns the fronts and nodes known to a side into a stable, ordered list of selectable targets,
 * and resolves a chosen front or node id to a concrete target. selectable puts all fronts first,
 * then only observed nodes, and sorts each group by UUID so the order does not depend on input
 * order. selectFront and selectNode instead scan the raw lists and return the first id match.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public final class WarOverviewTrackingRules {
    private WarOverviewTrackingRules() {
    }

    public record FrontPosition(UUID frontId, String dimension, double x, double y, double z, boolean loaded) {
        /**
         * Convenience form that places the front in the overworld dimension.
         */
        public FrontPosition(UUID frontId, double x, double y, double z, boolean loaded) {
            this(frontId, "minecraft:overworld", x, y, z, loaded);
        }
    }

    public record NodePosition(UUID nodeId, String dimension, double x, double y, double z, boolean observed) {
        public NodePosition(UUID nodeId, double x, double y, double z, boolean observed) {
            this(nodeId, "minecraft:overworld", x, y, z, observed);
        }
    }

    public record KnownSet(List<FrontPosition> fronts, List<NodePosition> nodes) {
    }

    /**
     * Entries built by selectable set exactly one of frontId and nodeId and leave the other null.
     */
    public record Selectable(UUID frontId, UUID nodeId, String dimension,
                             double x, double y, double z, boolean loaded) {
        public boolean isFront() {
            return frontId != null;
        }
    }

    public record Target(UUID frontId, UUID nodeId, String dimension, double x, double y, double z) {
    }

    public static List<Selectable> selectable(KnownSet known) {
        if (known == null) {
            return List.of();
        }
        List<Selectable> ordered = new ArrayList<>();
        if (known.fronts() != null) {
            List<FrontPosition> sortedFronts = new ArrayList<>(known.fronts());
            sortedFronts.sort(Comparator.comparing(FrontPosition::frontId));
            for (FrontPosition front : sortedFronts) {
                if (front != null && front.frontId() != null) {
                    ordered.add(new Selectable(front.frontId(), null, front.dimension(),
                            front.x(), front.y(), front.z(), front.loaded()));
                }
            }
        }
        if (known.nodes() != null) {
            List<NodePosition> sortedNodes = new ArrayList<>();
            for (NodePosition node : known.nodes()) {
                // Unobserved nodes are dropped before sorting, so they never appear as selectable.
                if (node != null && node.nodeId() != null && node.observed()) {
                    sortedNodes.add(node);
                }
            }
            sortedNodes.sort(Comparator.comparing(NodePosition::nodeId));
            for (NodePosition node : sortedNodes) {
                // Nodes have no loaded flag of their own, so their entries always report loaded as
                // true.
                ordered.add(new Selectable(null, node.nodeId(), node.dimension(),
                        node.x(), node.y(), node.z(), true));
            }
        }
        // List.copyOf gives the caller an unmodifiable snapshot.
        return List.copyOf(ordered);
    }

    public static Target selectFront(KnownSet known, UUID frontId) {
        if (known == null || known.fronts() == null || frontId == null) {
            return null;
        }
        for (FrontPosition front : known.fronts()) {
            // Unlike selectable, a front matches here regardless of its loaded flag.
            if (front != null && frontId.equals(front.frontId())) {
                return new Target(front.frontId(), null, front.dimension(),
                        front.x(), front.y(), front.z());
            }
        }
        return null;
    }

    public static Target selectNode(KnownSet known, UUID nodeId) {
        if (known == null || known.nodes() == null || nodeId == null) {
            return null;
        }
        for (NodePosition node : known.nodes()) {
            if (node != null && nodeId.equals(node.nodeId())) {
                // The first node with the matching id decides: if it is unobserved the result is
                // null, even when a later duplicate is observed.
                if (!node.observed()) {
                    return null;
                }
                return new Target(null, node.nodeId(), node.dimension(),
                        node.x(), node.y(), node.z());
            }
        }
        return null;
    }
}
