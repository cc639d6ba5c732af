/*
 * Pure transitions over a CompoundTag holding up to four string keys: affiliated Mind, source,
 * helper Mind and helper player. Every write is gated by canWrite, which allows it only when each
 * owner key that is present parses to the same Mind, so an owner can be added but never changed.
 * owner() prefers the affiliation key and falls back to the helper key, and unparseable values
 * read as null.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Pure owner-state transitions on an entity's persistent data. */
public final class MindAffiliationState {
    private static final String AFFILIATION = "spore_ai_affiliated_mind_id";
    private static final String SOURCE = "spore_ai_affiliation_source";
    private static final String HELPER = "spore_ai_helper_mind_id";
    private static final String PLAYER = "spore_ai_helper_player_id";

    private MindAffiliationState() {}

    public static UUID owner(CompoundTag state) {
        if (state == null) return null;
        UUID affiliation = read(state, AFFILIATION);
        return affiliation != null ? affiliation : read(state, HELPER);
    }

    /** Rejects every contradictory owner; it can create, never replace. */
    public static boolean markAffiliated(CompoundTag state, UUID mindId, String source) {
        // Re-marking the same Mind overwrites the source: LINKED followed by INFECTED keeps the
        // Mind and stores INFECTED.
        if (!canWrite(state, mindId)) return false;
        state.putString(AFFILIATION, mindId.toString());
        state.putString(SOURCE, source == null ? "UNKNOWN" : source);
        return true;
    }

    /** Records a helper's Mind and player, affiliating it as DEPLOYED first if it has no affiliation. */
    public static boolean markHelper(CompoundTag state, UUID mindId, UUID playerId) {
        if (playerId == null || !canWrite(state, mindId)) return false;
        // The affiliation is added only when missing, so an existing matching affiliation keeps
        // its original source.
        if (read(state, AFFILIATION) == null) markAffiliated(state, mindId, "DEPLOYED");
        state.putString(HELPER, mindId.toString());
        state.putString(PLAYER, playerId.toString());
        return true;
    }

    /** Upgrades old saves without allowing an ambiguous owner to become authoritative. */
    public static boolean reconcileLegacyHelper(CompoundTag state, boolean trustedHelper, UUID lineageMindId) {
        if (state == null) return false;
        UUID affiliation = read(state, AFFILIATION);
        UUID helper = read(state, HELPER);
        // When an affiliation exists, any helper or player text that doesn't match it, including
        // unparseable text, is dropped. The method returns true only when something was removed.
        if (affiliation != null) {
            boolean helperEvidence = !state.getString(HELPER).isBlank()
                    || !state.getString(PLAYER).isBlank();
            if (helperEvidence && !affiliation.equals(helper)) {
                state.remove(HELPER);
                state.remove(PLAYER);
                return true;
            }
            return false;
        }
        if (!state.getString(AFFILIATION).isBlank()) return false; // malformed, not migratable
        // Helper and lineage evidence that name different Minds leave the tag untouched.
        if (helper != null && lineageMindId != null && !helper.equals(lineageMindId)) return false;
        // Lineage takes precedence, and the helper key counts only when trusted. Helper A, no
        // lineage and trusted yields A with LEGACY; lineage B and no helper yields B with LINEAGE.
        UUID candidate = lineageMindId != null ? lineageMindId : (trustedHelper ? helper : null);
        if (candidate == null) return false;
        return markAffiliated(state, candidate, lineageMindId == null ? "LEGACY" : "LINEAGE");
    }

    private static boolean canWrite(CompoundTag state, UUID mindId) {
        if (state == null || mindId == null) return false;
        // Malformed text in either key blocks every write, because it reads as null and never
        // equals mindId.
        for (String key : new String[] { AFFILIATION, HELPER }) {
            String raw = state.getString(key);
            if (!raw.isBlank() && !mindId.equals(read(state, key))) return false;
        }
        return true;
    }

    private static UUID read(CompoundTag state, String key) {
        try {
            String raw = state.getString(key);
            return raw.isBlank() ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
