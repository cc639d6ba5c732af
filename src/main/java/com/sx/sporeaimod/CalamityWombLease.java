/*
 * Stores at most one managing womb UUID under the ManagedCalamityWomb key of an NBT compound.
 * claim sets it only when the key is empty, and release removes it only for the same UUID once
 * destroyed is true.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class CalamityWombLease {

    private CalamityWombLease() {
    }

    public static UUID read(CompoundTag state) {
        return state != null && state.hasUUID("ManagedCalamityWomb") ? state.getUUID("ManagedCalamityWomb") : null;
    }

    public static boolean claim(CompoundTag state, UUID womb) {
        if (state == null || womb == null) {
            return false;
        }
        UUID current = read(state);
        if (current != null) {
            // A repeat claim by the current holder succeeds; any other UUID is refused and the
            // stored one is kept.
            return current.equals(womb);
        }
        state.putUUID("ManagedCalamityWomb", womb);
        return true;
    }

    public static boolean release(CompoundTag state, UUID womb, boolean destroyed) {
        if (!destroyed || womb == null || !womb.equals(read(state))) {
            return false;
        }
        state.remove("ManagedCalamityWomb");
        return true;
    }
}
