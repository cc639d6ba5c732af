/*
 * Builds unit-id lists for a war detachment in three stages. First, selectForRoles normalizes the
 * candidate ids into a sorted, de-duplicated list and fills each requested role with up to perRole
 * matching units. Then assignmentsFor repeats the resolved ids round-robin until the detachment's
 * materialization room or the remaining budget runs out. Finally, arrivalBatch trims that full
 * assignment to one per-tick group and reports how many are left.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public final class WarDetachmentUnitSelection {
	private WarDetachmentUnitSelection() {
	}

	public static List<String> selectForRoles(
			List<UnitTacticalRole> roleMix,
			List<String> candidateUnitIds,
			List<? extends String> roleOverrides,
			int perRole) {
		// Candidates come back in ascending string order, so role filling is deterministic
		// regardless of input order or duplicates.
		List<String> candidates = WarDetachmentUnitSelection.canonicalCandidates(candidateUnitIds);
		List<UnitTacticalRole> roles = roleMix == null ? List.of() : roleMix;
		int slots = Math.max(0, perRole);
		if (candidates.isEmpty() || roles.isEmpty() || slots == 0) {
			return List.of();
		}

		List<String> selected = new ArrayList<>();
		// A role listed twice gets a second pass; e.g. roles [A, A] with perRole 2 and three
		// A-units picks two units, then the third.
		for (UnitTacticalRole role : roles) {
			if (role == null) {
				continue;
			}
			int taken = 0;
			for (String candidate : candidates) {
				if (taken >= slots) {
					break;
				}
				// The contains check keeps a unit from filling two roles, at the cost of a linear
				// scan per candidate.
				if (selected.contains(candidate)
						|| UnitTacticalRoleResolver.effectiveRole(candidate, roleOverrides) != role) {
					continue;
				}
				selected.add(candidate);
				taken++;
			}
		}
		return List.copyOf(selected);
	}

	public static List<String> assignmentsFor(
			WarDetachmentRecord detachment,
			List<String> resolvedUnitIds,
			int loadedUnits,
			int remainingBudget) {
		if (detachment == null || resolvedUnitIds == null || resolvedUnitIds.isEmpty()) {
			return List.of();
		}
		// Room is the smaller of the detachment's materialization room and the non-negative
		// budget; a negative budget counts as zero.
		int room = Math.min(
				WarDetachmentReconciliation.materializationRoom(detachment, loadedUnits),
				Math.max(0, remainingBudget));
		if (room <= 0) {
			return List.of();
		}
		List<String> assignments = new ArrayList<>(room);
		for (int index = 0; index < room; index++) {
			// Ids cycle by index; for example, ids [x, y] with room 5 give x, y, x, y, x.
			assignments.add(resolvedUnitIds.get(index % resolvedUnitIds.size()));
		}
		return List.copyOf(assignments);
	}

	public record ArrivalBatch(List<String> unitIds, int remainingAfterBatch) {
		public ArrivalBatch {
			unitIds = unitIds == null ? List.of() : List.copyOf(unitIds);
			remainingAfterBatch = Math.max(0, remainingAfterBatch);
		}
	}

	public static ArrivalBatch arrivalBatch(
			WarDetachmentRecord detachment,
			List<String> resolvedUnitIds,
			int loadedUnits,
			int remainingBudget,
			int perTickGroup) {
		List<String> full = assignmentsFor(detachment, resolvedUnitIds, loadedUnits, remainingBudget);
		int group = Math.max(0, perTickGroup);
		// With group 2 and a full list of 5, the batch holds the first 2 and remainingAfterBatch
		// is 3; a group of 0 sends nothing and leaves all 5.
		List<String> batch = full.size() <= group ? full : List.copyOf(full.subList(0, group));
		return new ArrivalBatch(batch, full.size() - batch.size());
	}

	private static List<String> canonicalCandidates(List<String> candidateUnitIds) {
		TreeSet<String> canonical = new TreeSet<>();
		if (candidateUnitIds != null) {
			for (String raw : candidateUnitIds) {
				if (raw == null) {
					continue;
				}
				// Ids are trimmed and lower-cased before the prefix and deployability checks, so "
				// SPORE:X " is tested as "spore:x".
				String id = raw.trim().toLowerCase(Locale.ROOT);
				if (id.startsWith("spore:") && SporeUnitCatalog.isDeployableUnit(id)) {
					// The TreeSet sorts the canonical forms and drops duplicates that arise once
					// two raw ids canonicalize to the same value.
					canonical.add(SporeUnitCatalog.canonicalizeId(id));
				}
			}
		}
		return List.copyOf(canonical);
	}
}
