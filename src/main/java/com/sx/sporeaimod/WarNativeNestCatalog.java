/*
 * Lists which entity types count as eligible source nests. Eligibility is an exact match of the
 * registry id string against two fixed ids, and a mind id must also be present. The mind id is
 * only null-checked, not compared with anything.
 */
package com.sx.sporeaimod;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Exact eligible native-family source nest buildings for SporeWar. */
public final class WarNativeNestCatalog {
	static final String MOUND_ID = "spore:mound";
	static final String WOMB_ID = "spore:reconstructor";
	private static final Set<String> ELIGIBLE_IDS = Set.of(MOUND_ID, WOMB_ID);

	private WarNativeNestCatalog() {
	}

	public static boolean isEligible(String entityTypeId, UUID exactMindId) {
		return entityTypeId != null && exactMindId != null && ELIGIBLE_IDS.contains(entityTypeId);
	}

	public static boolean isEligibleEntity(Entity entity, UUID exactMindId) {
		if (entity == null || exactMindId == null) {
			return false;
		}
		// The type's registry key is turned into its namespaced string so it can be compared with
		// the fixed ids.
		ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		return id != null && isEligible(id.toString(), exactMindId);
	}
}
