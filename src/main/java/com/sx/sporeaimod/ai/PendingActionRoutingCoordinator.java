/*
 * Picks which decision controls a prompt: an open pending action transaction or the router's own
 * decision. Without action execution or a current player chat, the transaction is handed back
 * unchanged. Otherwise a compatible route hands the pending transaction to the transaction rules.
 * Every other path returns the router decision and no transaction.
 */
package com.sx.sporeaimod.ai;

/**
 * Decides whether a pending action transaction or the ordinary router
 * decision controls a prompt.
 */
public final class PendingActionRoutingCoordinator {
    private PendingActionRoutingCoordinator() {}

    public static Result resolve(PromptRouteDecision baseDecision,
                                 PendingActionTransaction pending,
                                 boolean executeActions,
                                 boolean hasCurrentPlayerChat,
                                 long now,
                                 String playerText,
                                 String conversationPrompt) {
        PromptRouteDecision base = baseDecision == null ? PromptRouteDecision.dialogue() : baseDecision;
        if (!executeActions || !hasCurrentPlayerChat) {
            // Without action execution or a current player chat, keep the pending transaction unchanged.
            return new Result(base, pending, false, false);
        }
        if (pending != null) {
            // Compatible means dialogue, or an action route whose capabilities include GENERAL or
            // the pending capability; for example, pending SUMMON with an action route for ITEM
            // alone is incompatible.
            boolean compatibleAction = base.route() == AIRequestRoute.DIALOGUE
                    || (base.route() == AIRequestRoute.ACTION
                    && (base.capabilities().contains(AIActionCapability.GENERAL)
                    || base.capabilities().contains(pending.capability())));
            if (compatibleAction) {
                PendingActionTransactionRules.Resolution resolved =
                        PendingActionTransactionRules.resolve(PromptRouteDecision.dialogue(), pending, now, playerText);
                // For a matching action route that the rules did not use, control falls through
                // and the router's decision wins.
                if (resolved.usedPending() || base.route() == AIRequestRoute.DIALOGUE) {
                    return new Result(resolved.decision(), resolved.nextTransaction(), resolved.usedPending(), false);
                }
            }
            if (base.route() != AIRequestRoute.DIALOGUE) {
                // Reaching here drops the pending transaction by returning null as the next one.
                return new Result(base, null, false, false);
            }
            return new Result(base, null, false, false);
        }
        if (base.route() != AIRequestRoute.DIALOGUE) {
            return new Result(base, null, false, false);
        }
        return new Result(base, null, false, false);
    }

    /**
     * Every path in resolve passes false for usedLegacyFallback.
     */
    public record Result(PromptRouteDecision decision,
                         PendingActionTransaction nextTransaction,
                         boolean usedExplicitPending,
                         boolean usedLegacyFallback) {}
}
