/*
 * Bundles the diplomatic state that applies to a war. The record constructor copies the event list
 * and turns null into an empty list. none() is the empty context, with no relation state and a
 * truce tick of 0. recent() is the helper that picks which events to keep.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Relation state, truce deadline and the most recent major relation events
 * (max 5, newest first).
 */
public record WarDiplomaticContext(
		MindRelationState relationState,
		long truceUntilTick,
		List<MajorRelationEvent> recentEvents) {

	public static final int MAX_RECENT_EVENTS = 5;

	public WarDiplomaticContext {
		recentEvents = recentEvents == null ? List.of() : List.copyOf(recentEvents);
	}

	public static WarDiplomaticContext none() {
		return new WarDiplomaticContext(null, 0, List.of());
	}

	public static List<MajorRelationEvent> recent(List<MajorRelationEvent> events) {
		if (events == null || events.isEmpty()) {
			return List.of();
		}
		List<MajorRelationEvent> ordered = new ArrayList<>(events);
		// Ties on game time fall back to reason, then to source, target and player ids with nulls
		// first, so equal-time events always keep the same order.
		ordered.sort(Comparator
				.comparingLong(MajorRelationEvent::gameTime).reversed()
				.thenComparing(MajorRelationEvent::reason)
				.thenComparing(MajorRelationEvent::sourceMindId,
						Comparator.nullsFirst(UUID::compareTo))
				.thenComparing(MajorRelationEvent::targetMindId,
						Comparator.nullsFirst(UUID::compareTo))
				.thenComparing(MajorRelationEvent::playerId,
						Comparator.nullsFirst(UUID::compareTo)));
		// The sort runs over the whole list before truncation, so the kept events are the newest
		// overall, not just the first five given.
		return List.copyOf(ordered.subList(0, Math.min(MAX_RECENT_EVENTS, ordered.size())));
	}
}
