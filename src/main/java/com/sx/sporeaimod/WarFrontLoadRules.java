/*
 * Tells whether a front's fighting area counts as loaded. It looks up both endpoint nodes by id in
 * the given node list and asks a caller-supplied ChunkProbe about each node's dimension and packed
 * position. The probe keeps these rules independent of the live world.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/** Pure hysteresis-free loaded-chunk predicate for one front's endpoints. */
public final class WarFrontLoadRules {
	private WarFrontLoadRules() {
	}

	public static boolean isFrontLoaded(
			WarFrontRecord front,
			List<TerritoryNodeRecord> nodes,
			ChunkProbe probe) {
		if (front == null || nodes == null || probe == null) {
			return false;
		}
		TerritoryNodeRecord first = nodeById(nodes, front.firstNodeId());
		TerritoryNodeRecord second = nodeById(nodes, front.secondNodeId());
		// A front whose endpoint is missing from the list counts as unloaded, even if the other
		// endpoint is loaded.
		if (first == null || second == null) {
			return false;
		}
		return isNodeLoaded(first, probe) || isNodeLoaded(second, probe);
	}

	public static boolean isNodeLoaded(TerritoryNodeRecord node, ChunkProbe probe) {
		return node != null
				&& probe != null
				&& probe.isLoaded(node.dimension(), node.packedPosition());
	}

	static TerritoryNodeRecord nodeById(List<TerritoryNodeRecord> nodes, UUID nodeId) {
		if (nodes == null || nodeId == null) {
			return null;
		}
		// The scan is linear and returns the first node with a matching id.
		for (TerritoryNodeRecord node : nodes) {
			if (node != null && nodeId.equals(node.nodeId())) {
				return node;
			}
		}
		return null;
	}

	@FunctionalInterface
	public interface ChunkProbe {
		boolean isLoaded(String dimension, long packedPosition);
	}
}
