/*
 * Outcome of a war dispatch attempt: an empty reason means accepted, otherwise the reason and its
 * format arguments explain the denial.
 */
package com.sx.sporeaimod;

import java.util.List;

public record WarDispatchResult(String reason, List<Object> arguments) {
	public WarDispatchResult {
		arguments = List.copyOf(arguments);
	}

	public boolean accepted() {
		return this.reason.isEmpty();
	}

	public static WarDispatchResult success() {
		return new WarDispatchResult("", List.of());
	}

	public static WarDispatchResult denied(String reason, Object... args) {
		return new WarDispatchResult(reason, List.of(args));
	}
}
