/*
 * Turns a model's text response to a strategy request into usable results, resolving aliases
 * against the request's AliasTable and the fresh candidate targets. proposedPlan builds a
 * WarStrategyPlan from the parsed proposal and bulletin extracts the reply's bulletin text; both
 * hand request.enqueuedAtTick() to the parser and give a neutral result, null or an empty string,
 * when the request is null or the parser yields nothing.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

public final class WarStrategyCompletionProtocol {

    private WarStrategyCompletionProtocol() {
    }

    /**
     * The plan is stamped with completedAtTick, while the parser gets the enqueue tick.
     */
    public static WarStrategyPlan proposedPlan(WarStrategyRequest request,
                                               WarStrategyCompactProtocol.AliasTable requestAliases,
                                               List<UUID> freshCandidateTargetIds,
                                               long completedAtTick,
                                               String response) {
        if (request == null) {
            return null;
        }
        return WarStrategyResponseParser.parseAliases(response, requestAliases,
                        freshCandidateTargetIds, request.enqueuedAtTick())
                .map(proposal -> WarStrategyPlan.create(request.campaignId(), request.mindId(),
                        proposal.action(), completedAtTick, proposal.doctrine(),
                        proposal.targetIds().toArray(UUID[]::new)))
                .orElse(null);
    }

    public static String bulletin(WarStrategyRequest request,
                                  WarStrategyCompactProtocol.AliasTable requestAliases,
                                  List<UUID> freshCandidateTargetIds,
                                  String response) {
        if (request == null) {
            return "";
        }
        return WarStrategyResponseParser.parseReplyAliases(response, requestAliases,
                        freshCandidateTargetIds, request.enqueuedAtTick())
                .map(WarStrategyResponseParser.ParsedReply::bulletin)
                .orElse("");
    }
}
