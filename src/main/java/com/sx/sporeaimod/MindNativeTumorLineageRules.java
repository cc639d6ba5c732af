/*
 * Picks one mind-and-generation pair from lineage records, but only when every eligible record
 * names that same pair and there are enough of them.
 */
package com.sx.sporeaimod;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class MindNativeTumorLineageRules {
    private MindNativeTumorLineageRules() {
    }

    /**
     * Returns null for a null list, a minimum below one, zero or several distinct eligible pairs,
     * or too few records. For example, three eligible records for one mind at generation 2 with a
     * minimum of 3 succeed, but one more eligible record at generation 3 makes the result null.
     */
    static Candidate selectUniqueCandidate(List<Candidate> records, int minimumRemnants) {
        if (records == null || minimumRemnants < 1) {
            return null;
        }
        Map<Key, Integer> eligible = new LinkedHashMap<>();
        for (Candidate record : records) {
            if (record == null || record.mindId() == null || !record.active()
                    || !record.nativeRecovery() || !record.currentGeneration()) {
                continue;
            }
            eligible.merge(new Key(record.mindId(), record.generation()), 1, Integer::sum);
        }
        if (eligible.size() != 1) {
            return null;
        }
        Map.Entry<Key, Integer> only = eligible.entrySet().iterator().next();
        // The result is a newly built Candidate with all three flags set to true, not one of the
        // input records.
        return only.getValue() >= minimumRemnants
                ? new Candidate(only.getKey().mindId(), only.getKey().generation(), true, true, true)
                : null;
    }

    record Candidate(UUID mindId, int generation, boolean active, boolean nativeRecovery,
                     boolean currentGeneration) {
    }

    private record Key(UUID mindId, int generation) {
    }
}
