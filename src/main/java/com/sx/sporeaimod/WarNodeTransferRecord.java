/*
 * Request to move one territory node from a losing mind to a winning mind, with the tick it was
 * requested; negative ticks are stored as 0.
 */
package com.sx.sporeaimod;

import java.util.Objects;
import java.util.UUID;

public record WarNodeTransferRecord(
		UUID nodeId,
		UUID winnerMindId,
		UUID loserMindId,
		long requestedTick) {
	public WarNodeTransferRecord {
		Objects.requireNonNull(nodeId, "nodeId");
		Objects.requireNonNull(winnerMindId, "winnerMindId");
		Objects.requireNonNull(loserMindId, "loserMindId");
		requestedTick = Math.max(0L, requestedTick);
	}
}
