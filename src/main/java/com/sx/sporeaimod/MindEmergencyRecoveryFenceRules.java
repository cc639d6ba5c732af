/*
 * Pure rules for one mind's emergency recovery fence: a current generation, a retired generation
 * and a fenced flag. The state is stored in NBT under fixed keys and decides which tumor
 * generations are still allowed.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class MindEmergencyRecoveryFenceRules {
    private MindEmergencyRecoveryFenceRules() {}

    public record State(UUID current, UUID retired, boolean fenced) {}

    public static State read(CompoundTag tag) {
        return new State(
                tag.hasUUID("NativeRecoveryGeneration")
                        ? tag.getUUID("NativeRecoveryGeneration") : null,
                tag.hasUUID("EmergencyRetiredGeneration")
                        ? tag.getUUID("EmergencyRetiredGeneration") : null,
                tag.getBoolean("EmergencyRecoveryFenced"));
    }

    public static void write(CompoundTag tag, State state) {
        // A null field removes its key, so read turns it back into null and the state round-trips.
        if (state.current() == null) tag.remove("NativeRecoveryGeneration");
        else tag.putUUID("NativeRecoveryGeneration", state.current());
        if (state.retired() == null) tag.remove("EmergencyRetiredGeneration");
        else tag.putUUID("EmergencyRetiredGeneration", state.retired());
        tag.putBoolean("EmergencyRecoveryFenced", state.fenced());
    }

    public static State begin(State previous, UUID deadCore) {
        // The retired generation and the fence flag carry over unchanged.
        return new State(deadCore, previous.retired(), previous.fenced());
    }

    /**
     * Marks the current generation as retired and turns the fence on. For example, state (A, none,
     * off) becomes (A, A, on), and tumor A is then rejected. A later begin(B) gives (B, A, on): B
     * is allowed, while A and untagged tumors are not.
     */
    public static State retire(State previous) {
        return new State(previous.current(), previous.current(), true);
    }

    public static boolean permits(State state, UUID tumorGeneration) {
        // With the fence off, every tumor is allowed, including untagged ones.
        if (!state.fenced()) return true;
        return tumorGeneration != null
                && tumorGeneration.equals(state.current())
                && !tumorGeneration.equals(state.retired());
    }

    /**
     * A null expected generation matches nothing, not even a null actual one.
     */
    public static boolean sameGeneration(UUID expected, UUID actual) {
        return expected != null && expected.equals(actual);
    }
}
