/*
 * Feeds live and on-disk unit observations into a MindArmyCensus, where a live observation takes
 * precedence: a disk record counts only for ids not already seen live. A null id, more than 65536
 * distinct ids on either side, or two different disk records for an id not seen live marks the
 * baseline failed, and finish certifies it only if nothing failed.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Collects live and on-disk unit observations into a census; any inconsistency leaves it uncertified. */
public final class MindArmyBaseline {
    private final MindArmyCensus census = new MindArmyCensus();
    private final Set<UUID> touched = new HashSet<>();
    private boolean failed;
    private final Map<UUID, MindArmyCensus.Unit> diskSeen = new HashMap<>();

    public void live(UUID id, UUID owner, UUID detachment) {
        if (id == null) { fail(); return; }
        // Ids seen before pass the 65536 cap; only a new id beyond it fails.
        if (!touched.contains(id) && touched.size() >= 65536) { fail(); return; }
        touched.add(id);
        census.observe(id, owner, detachment);
    }

    public void disk(UUID id, UUID owner, UUID detachment) {
        if (id == null) { fail(); return; }
        MindArmyCensus.Unit receipt = new MindArmyCensus.Unit(id, owner, detachment);
        if (diskSeen.size() >= 65536 && !diskSeen.containsKey(id)) {
            fail();
            return;
        }
        // Conflicting disk records only matter for units not already seen live
        MindArmyCensus.Unit prior = diskSeen.putIfAbsent(id, receipt);
        // putIfAbsent keeps the first disk record, and later ones are compared with it.
        if (prior != null && !prior.equals(receipt) && !touched.contains(id)) fail();
        if (!touched.contains(id)) census.observe(id, owner, detachment);
    }

    public void fail() { failed = true; }

    public MindArmyCensus finish() {
        census.certifyBaseline(!failed);
        return census;
    }
}
