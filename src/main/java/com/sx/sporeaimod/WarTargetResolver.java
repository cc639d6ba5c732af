/*
 * Turns a text query into one target mind by trying matches in a fixed order and stopping at the
 * first that finds anything. The source must itself be a live, non-archived candidate. A query
 * that parses as a UUID is matched exactly. Any other query is compared to short ids, then display
 * names, and last checked for names or short ids contained in it. Comparisons ignore case and
 * surrounding spaces, and more than one match at any stage returns AMBIGUOUS without trying later
 * stages.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Resolves a war target query against the live, non-archived candidates other than the source. */
public final class WarTargetResolver {
    private WarTargetResolver() {
    }

    public enum Status {
        UNIQUE,
        AMBIGUOUS,
        NONE,
        INVALID_SOURCE
    }

    public record Candidate(
            UUID mindId,
            String shortId,
            String displayName,
            boolean live,
            boolean archived
    ) {
    }

    /**
     * targetMindId is set only for UNIQUE and is null for every other status.
     */
    public record Result(Status status, UUID targetMindId) {
        public static Result unique(UUID targetMindId) {
            return new Result(Status.UNIQUE, targetMindId);
        }

        public static Result ambiguous() {
            return new Result(Status.AMBIGUOUS, null);
        }

        public static Result none() {
            return new Result(Status.NONE, null);
        }

        public static Result invalidSource() {
            return new Result(Status.INVALID_SOURCE, null);
        }
    }

    public static Result resolve(
            UUID sourceMindId,
            String query,
            List<Candidate> candidates
    ) {
        if (!isValidSource(sourceMindId, candidates)) {
            return Result.invalidSource();
        }
        // A blank query gives NONE, but only after the source check, so an invalid source is still
        // reported with an empty query.
        if (query == null || query.isBlank()) {
            return Result.none();
        }

        String wanted = normalize(query);
        List<Candidate> eligible = eligibleTargets(sourceMindId, candidates);
        if (eligible.isEmpty()) {
            return Result.none();
        }

        // A UUID query never falls through to other matching: if no eligible candidate has that
        // id, the result is NONE even when a name equals the text.
        UUID exactUuid = parseUuid(wanted);
        if (exactUuid != null) {
            for (Candidate candidate : eligible) {
                if (exactUuid.equals(candidate.mindId())) {
                    return Result.unique(candidate.mindId());
                }
            }
            return Result.none();
        }

        Result byShortId = resolveMatches(eligible.stream()
                .filter(candidate -> normalize(candidate.shortId()).equals(wanted))
                .toList());
        // AMBIGUOUS also stops here, so two candidates sharing a short id never reach name
        // matching.
        if (byShortId.status() != Status.NONE) {
            return byShortId;
        }

        Result byExactName = resolveMatches(eligible.stream()
                .filter(candidate -> normalize(candidate.displayName()).equals(wanted))
                .toList());
        if (byExactName.status() != Status.NONE) {
            return byExactName;
        }

        // Fall back to candidates whose name or short id appears inside the query.
        List<Candidate> mentioned = new ArrayList<>();
        for (Candidate candidate : eligible) {
            String name = normalize(candidate.displayName());
            String shortId = normalize(candidate.shortId());
            // Blank names and short ids are skipped so they cannot match every query. For example,
            // the query "attack bob now" matches a candidate named "Bob"; if another candidate's
            // short id also appears in it, the result is AMBIGUOUS.
            if ((!name.isEmpty() && wanted.contains(name))
                    || (!shortId.isEmpty() && wanted.contains(shortId))) {
                mentioned.add(candidate);
            }
        }
        return resolveMatches(mentioned);
    }

    private static boolean isValidSource(
            UUID sourceMindId,
            List<Candidate> candidates
    ) {
        // The source is looked up in the full candidate list and must be live and not archived,
        // even though it is later left out of the targets.
        if (sourceMindId == null || candidates == null) {
            return false;
        }
        for (Candidate candidate : candidates) {
            if (candidate != null
                    && sourceMindId.equals(candidate.mindId())
                    && candidate.live()
                    && !candidate.archived()) {
                return true;
            }
        }
        return false;
    }

    private static List<Candidate> eligibleTargets(
            UUID sourceMindId,
            List<Candidate> candidates
    ) {
        if (candidates == null) {
            return List.of();
        }
        List<Candidate> eligible = new ArrayList<>();
        // Null entries, null ids, the source itself and any dead or archived candidate are
        // skipped; the input order is kept.
        for (Candidate candidate : candidates) {
            if (candidate == null
                    || candidate.mindId() == null
                    || candidate.mindId().equals(sourceMindId)
                    || !candidate.live()
                    || candidate.archived()) {
                continue;
            }
            eligible.add(candidate);
        }
        return eligible;
    }

    private static Result resolveMatches(List<Candidate> matches) {
        if (matches == null || matches.isEmpty()) {
            return Result.none();
        }
        if (matches.size() > 1) {
            return Result.ambiguous();
        }
        return Result.unique(matches.get(0).mindId());
    }

    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Null becomes an empty string, and Locale.ROOT keeps lower-casing the same whatever the
     * default locale is.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
