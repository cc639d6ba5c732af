/*
 * Looks up a mind from command text across the hive's known minds and the multi-mind archive. A
 * full UUID, optionally prefixed with "#", must be in that combined set. Otherwise the text is
 * matched, ignoring case, against each mind's short id or name, and the result reports one match,
 * several, or none.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Resolves a command reference to a known or archived mind by UUID, short id or name. */
public final class MindCommandResolver {
    private MindCommandResolver() {}

    public enum Status { FOUND, AMBIGUOUS, NOT_FOUND }

    public record Resolution(Status status, UUID mindId, List<UUID> candidates) {
        /**
         * A null status becomes NOT_FOUND, and null candidates become an empty list; candidates
         * are held as an unmodifiable copy.
         */
        public Resolution {
            status = status == null ? Status.NOT_FOUND : status;
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
        }

        public boolean found() {
            // A FOUND status with a null id still counts as not found.
            return status == Status.FOUND && mindId != null;
        }
    }

    public static Resolution resolve(MinecraftServer server, String query) {
        if (server == null || query == null || query.isBlank()) return new Resolution(Status.NOT_FOUND, null, List.of());
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(server.overworld());
        // The linked set keeps a mind that is both known and archived only once.
        Set<UUID> all = new LinkedHashSet<>();
        all.addAll(hive.getKnownMindIds());
        all.addAll(multi.getArchivedMindIds());
        List<UUID> sorted = new ArrayList<>(all);
        // Sorting by string form keeps the candidate order stable between calls.
        sorted.sort(Comparator.comparing(UUID::toString));
        String value = query.trim();
        // Both "#abc" and "# abc" become "abc".
        if (value.startsWith("#")) value = value.substring(1).trim();
        try {
            // Text that parses as a UUID ends the lookup here: an unknown UUID gives NOT_FOUND
            // without trying names.
            UUID exact = UUID.fromString(value);
            return all.contains(exact) ? new Resolution(Status.FOUND, exact, List.of(exact))
                    : new Resolution(Status.NOT_FOUND, null, List.of());
        } catch (IllegalArgumentException ignored) {
        }

        String compact = value.toLowerCase(Locale.ROOT);
        List<UUID> matches = new ArrayList<>();
        for (UUID id : sorted) {
            String shortId = MindIdentityManager.shortId(id);
            String name = hive.getMindName(id);
            // Short ids are compared with the lower-cased text and names with the trimmed text,
            // both ignoring case; a mind matching either way is added once.
            if (shortId.equalsIgnoreCase(compact) || (name != null && name.equalsIgnoreCase(value))) {
                matches.add(id);
            }
        }
        if (matches.isEmpty()) return new Resolution(Status.NOT_FOUND, null, List.of());
        if (matches.size() == 1) return new Resolution(Status.FOUND, matches.getFirst(), matches);
        return new Resolution(Status.AMBIGUOUS, null, matches);
    }
}
