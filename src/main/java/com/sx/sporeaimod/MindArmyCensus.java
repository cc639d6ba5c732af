/*
 * Keeps an in-memory table of mob units keyed by unit UUID, each mapped to its owning mind and an
 * optional detachment, capped at LIMIT entries. observe inserts, updates or drops entries and
 * returns whether anything changed, so callers can mark saved state dirty only on real changes.
 * Once the table is full, new units are refused and an overflow flag is latched. complete() is
 * true only after certifyBaseline(true) and while no overflow has happened. write and read convert
 * the table to and from indexed NBT keys, and read replays each entry through observe.
 */
package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class MindArmyCensus {
    public static final int LIMIT = 65_536;
    public record Unit(UUID unitId, UUID mindId, UUID detachmentId) {
    }

    private final Map<UUID, Unit> units = new HashMap<>();
    private boolean overflowed;
    private boolean coverage;

    /**
     * A null owner removes the entry. A record equal to the stored one returns false, so an
     * unchanged unit seen again costs no save. Updates to units already present pass the limit
     * check even when the map is full.
     */
    public boolean observe(UUID unit, UUID actualOwner, UUID detachment) {
        if (unit == null) {
            return false;
        }
        if (actualOwner == null) {
            return units.remove(unit) != null;
        }
        Unit record = new Unit(unit, actualOwner, detachment);
        if (record.equals(units.get(unit))) {
            return false;
        }
        // With LIMIT units stored, a new unit is dropped, and only the first such drop reports a
        // change, so the overflow flag is saved once.
        if (!units.containsKey(unit) && units.size() >= LIMIT) {
            boolean changed = !overflowed;
            overflowed = true;
            return changed;
        }
        units.put(unit, record);
        return true;
    }

    public boolean remove(UUID unit, boolean destroyed) {
        // A non-destroyed removal leaves the entry in place and returns false.
        return destroyed && units.remove(unit) != null;
    }

    public List<Unit> units() {
        // Sorting by unit id gives a stable order, so write assigns the same indices to the same
        // contents.
        return units.values().stream().sorted(Comparator.comparing(Unit::unitId)).toList();
    }

    UUID ownerOf(UUID unit) {
        Unit value = units.get(unit);
        return value == null ? null : value.mindId();
    }

    public int knownCount(UUID mind) {
        // Counts by scanning every unit: with three units of which two belong to mind A, A gives
        // 2.
        return mind == null ? 0 : (int) units.values().stream().filter(unit -> mind.equals(unit.mindId())).count();
    }

    public boolean complete() {
        return coverage && !overflowed;
    }

    void certifyBaseline(boolean complete) {
        coverage = complete;
    }

    public boolean overflowed() {
        return overflowed;
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        // Entries are written as Unit0, Mind0, Detachment0 and so on, with the detachment key
        // omitted when null. Coverage is not written, so a census built by read reports complete()
        // false until certifyBaseline(true) is called.
        tag.putInt("Version", 1);
        tag.putBoolean("Overflowed", overflowed);
        List<Unit> ordered = units();
        tag.putInt("Count", ordered.size());
        for (int i = 0; i < ordered.size(); i++) {
            Unit unit = ordered.get(i);
            tag.putUUID("Unit" + i, unit.unitId());
            tag.putUUID("Mind" + i, unit.mindId());
            if (unit.detachmentId() != null) {
                tag.putUUID("Detachment" + i, unit.detachmentId());
            }
        }
        return tag;
    }

    public static MindArmyCensus read(CompoundTag tag) {
        MindArmyCensus census = new MindArmyCensus();
        if (tag == null || tag.getInt("Version") != 1) {
            return census;
        }
        int count = tag.getInt("Count");
        // A stored count above LIMIT forces overflow, and the loop reads at most LIMIT entries and
        // none for a negative count. For example, count 70000 reads 65536 entries and sets
        // overflowed. Entries lacking a unit or mind key are skipped.
        census.overflowed = tag.getBoolean("Overflowed") || count > LIMIT;
        for (int i = 0; i < Math.min(Math.max(0, count), LIMIT); i++) {
            if (tag.hasUUID("Unit" + i) && tag.hasUUID("Mind" + i)) {
                census.observe(tag.getUUID("Unit" + i), tag.getUUID("Mind" + i),
                        tag.hasUUID("Detachment" + i) ? tag.getUUID("Detachment" + i) : null);
            }
        }
        return census;
    }
}
