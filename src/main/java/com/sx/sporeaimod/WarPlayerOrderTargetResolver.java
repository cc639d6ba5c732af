/*
 * Turns a player's target text into one prepared territory node id. resolve finds the node kind
 * named by a keyword in the query and succeeds only when exactly one candidate has that kind.
 * resolveCore first asks WarTargetResolver whether the query names a Mind, then narrows to cores
 * not owned by the source Mind. In both, more than one match asks for clarification and none gives
 * an unknown target. candidateIds flattens candidates into a duplicate-free id list.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Resolves an order's target text to one of the prepared territory node ids.
 */
public final class WarPlayerOrderTargetResolver {
    private WarPlayerOrderTargetResolver() {
    }

    public enum Status {
        RESOLVED,
        NEEDS_CLARIFICATION,
        UNKNOWN_TARGET
    }

    /**
     * The factories set a target id only for RESOLVED; the other two statuses always carry null.
     */
    public record Resolution(Status status, UUID targetId) {
        public static Resolution resolved(UUID targetId) {
            return new Resolution(Status.RESOLVED, targetId);
        }

        public static Resolution clarification() {
            return new Resolution(Status.NEEDS_CLARIFICATION, null);
        }

        public static Resolution unknown() {
            return new Resolution(Status.UNKNOWN_TARGET, null);
        }
    }

    /**
     * Null nodes and nodes without ids are ignored. A query with no kind keyword is unknown. A
     * query naming outposts while two outposts are candidates needs clarification.
     */
    public static Resolution resolve(String query, List<TerritoryNodeRecord> nodeCandidates) {
        List<TerritoryNodeRecord> eligible = nodeCandidates == null ? List.of()
                : nodeCandidates.stream()
                .filter(candidate -> candidate != null && candidate.nodeId() != null)
                .toList();
        // Without prepared candidates there is nothing to resolve to.
        if (eligible.isEmpty()) return Resolution.unknown();

        TerritoryNodeKind kind = nodeKind(query);
        if (kind == null) return Resolution.unknown();
        List<TerritoryNodeRecord> matches = new ArrayList<>();
        for (TerritoryNodeRecord node : eligible) {
            if (node.kind() == kind) {
                matches.add(node);
            }
        }
        if (matches.size() == 1) return Resolution.resolved(matches.get(0).nodeId());
        if (matches.size() > 1) return Resolution.clarification();
        return Resolution.unknown();
    }

    /**
     * Distinct non-null node ids of the candidates, in input order.
     */
    public static List<UUID> candidateIds(List<TerritoryNodeRecord> nodeCandidates) {
        // Duplicates are detected with contains, so [A, null, A, B] yields [A, B]; the result is
        // unmodifiable.
        if (nodeCandidates == null) return List.of();
        List<UUID> ids = new ArrayList<>();
        for (TerritoryNodeRecord node : nodeCandidates) {
            if (node != null && node.nodeId() != null && !ids.contains(node.nodeId())) {
                ids.add(node.nodeId());
            }
        }
        return List.copyOf(ids);
    }

    /**
     * Resolves a core owned by a Mind other than the source, narrowed to a named
     * Mind when the query names one.
     */
    public static Resolution resolveCore(
            UUID sourceMindId,
            String query,
            List<TerritoryNodeRecord> nodeCandidates,
            List<WarTargetResolver.Candidate> minds) {
        // A null source, query or candidate list cannot be resolved. An ambiguous Mind name asks
        // for clarification, and an invalid source is unknown.
        if (sourceMindId == null || query == null || nodeCandidates == null) return Resolution.unknown();
        WarTargetResolver.Result named = WarTargetResolver.resolve(sourceMindId, query, minds);
        if (named.status() == WarTargetResolver.Status.AMBIGUOUS) return Resolution.clarification();
        if (named.status() == WarTargetResolver.Status.INVALID_SOURCE) return Resolution.unknown();
        // Without a named Mind, only a plain request for the enemy core is accepted.
        if (named.status() == WarTargetResolver.Status.NONE
                && !query.trim().matches("(?:\u4f18\u5148)?(?:\u6253|\u653b\u51fb|\u8fdb\u653b|\u76f4\u53d6|\u653b)?(?:\u654c\u65b9|\u654c\u4eba|\u654c\u5bf9\u5fc3\u667a|\u5bf9\u65b9|\u654c\u5bf9)?\u7684?\u6838\u5fc3[\u5427\uff01\u3002!]*")) {
            // The query did not match the fixed enemy-core phrasing pattern, so it is not treated
            // as a request.
            return Resolution.unknown();
        }
        // A match must be a core with an owner other than the source; when a Mind was named, its
        // owner must be that Mind. With two enemy cores and no name, the result is clarification.
        List<TerritoryNodeRecord> matches = nodeCandidates.stream()
                .filter(node -> node != null && node.nodeId() != null && node.ownerMindId() != null)
                .filter(node -> node.kind() == TerritoryNodeKind.CORE
                        && !sourceMindId.equals(node.ownerMindId()))
                .filter(node -> named.targetMindId() == null
                        || named.targetMindId().equals(node.ownerMindId()))
                .toList();
        if (matches.size() > 1) return Resolution.clarification();
        return matches.isEmpty() ? Resolution.unknown() : Resolution.resolved(matches.get(0).nodeId());
    }

    /**
     * Lowercasing with Locale.ROOT lets the English keywords match any case. Each kind has an
     * escaped keyword and an English one, and the first test that hits wins, so a query containing
     * both outpost and core words yields OUTPOST.
     */
    private static TerritoryNodeKind nodeKind(String query) {
        if (query == null) return null;
        String value = query.toLowerCase(Locale.ROOT);
        if (value.contains("\u524d\u54e8") || value.contains("outpost")) return TerritoryNodeKind.OUTPOST;
        if (value.contains("\u8d44\u6e90") || value.contains("resource")) return TerritoryNodeKind.RESOURCE;
        if (value.contains("\u5de2") || value.contains("nest")) return TerritoryNodeKind.NEST;
        if (value.contains("\u6838\u5fc3") || value.contains("core")) return TerritoryNodeKind.CORE;
        return null;
    }
}
