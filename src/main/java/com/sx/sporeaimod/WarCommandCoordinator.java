/*
 * Takes one player chat line and decides whether it belongs to the war-declaration flow. It
 * classifies the intent, resolves a target from the known candidates, then asks the declaration
 * service to select a target, request a declaration or confirm a pending one. A message without
 * war intent can still continue an earlier step, by naming a target while one is awaited or by
 * confirming a pending declaration. Otherwise it passes through unhandled as PLAYER_CHAT. Every
 * handled result is tagged WAR_COMMAND and carries a dialogue-only request plan. The two public
 * entry points differ only in the type of final executor they accept.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.WarDeclarationService.Actor;
import com.sx.sporeaimod.WarTargetResolver.Candidate;
import com.sx.sporeaimod.ai.AIRequestSource;
import com.sx.sporeaimod.ai.PromptRouteDecision;
import com.sx.sporeaimod.ai.PromptRouter;
import com.sx.sporeaimod.ai.TokenRoutingIntegrationRules;
import com.sx.sporeaimod.ai.TokenRoutingIntegrationRules.RequestPlan;

import java.util.List;
import java.util.UUID;

/** Routes one natural-language war command through target selection or final confirmation. */
public final class WarCommandCoordinator {
    public enum Outcome {
        NONE,
        PENDING_CONFIRMATION,
        DECLARED,
        TRUCE_BROKEN,
        AMBIGUOUS_TARGET,
        TARGET_NOT_FOUND,
        UNAUTHORIZED,
        INVALID_SOURCE,
        INVALID_TARGET,
        NO_PENDING_CONFIRMATION,
        FAILED
    }

    /**
     * Null candidates become an empty list, and the list is copied so later changes by the caller
     * do not affect lookups.
     */
    public record Context(Actor actor, List<Candidate> candidates) {
        public Context {
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
        }
    }

    public record Result(
        boolean handled,
        Outcome outcome,
        AIRequestSource requestSource,
        RequestPlan requestPlan,
        UUID targetMindId
    ) {
        /**
         * Marks the message as not handled, so the caller treats it as ordinary player chat with
         * no plan and no target.
         */
        public static Result passThrough() {
            return new Result(false, Outcome.NONE, AIRequestSource.PLAYER_CHAT, null, null);
        }
    }

    private WarCommandCoordinator() {
    }

    /** Adapts a boolean executor to a transactional one that reports declared or failed. */
    public static Result handle(
        Context context,
        String playerMessage,
        long now,
        WarDeclarationService declarationService,
        WarDeclarationService.Executor finalExecutor,
        int ordinaryDialogueMaxTokens
    ) {
        // Wraps a boolean executor: true becomes a declared transaction and false a failed one. A
        // null executor is passed on as null.
        return handleInternal(
            context,
            playerMessage,
            now,
            declarationService,
            finalExecutor == null ? null : (source, target) -> finalExecutor.execute(source, target)
                ? WarDeclarationService.TransactionResult.declared()
                : WarDeclarationService.TransactionResult.failed(),
            ordinaryDialogueMaxTokens
        );
    }

    /** Variant that takes a transactional executor directly. */
    public static Result handleTransaction(
        Context context,
        String playerMessage,
        long now,
        WarDeclarationService declarationService,
        WarDeclarationService.TransactionExecutor finalExecutor,
        int ordinaryDialogueMaxTokens
    ) {
        return handleInternal(
            context,
            playerMessage,
            now,
            declarationService,
            finalExecutor,
            ordinaryDialogueMaxTokens
        );
    }

    private static Result handleInternal(
        Context context,
        String playerMessage,
        long now,
        WarDeclarationService declarationService,
        WarDeclarationService.TransactionExecutor finalTransaction,
        int ordinaryDialogueMaxTokens
    ) {
        // The message is classified before the context is checked, so a missing actor or service
        // still passes ordinary chat through and only reports INVALID_SOURCE for war-like
        // messages.
        WarCommandIntentRules.Kind kind = WarCommandIntentRules.classify(playerMessage);
        if (context == null || context.actor() == null || declarationService == null) {
            return kind == WarCommandIntentRules.Kind.NONE ? Result.passThrough()
                : handled(Outcome.INVALID_SOURCE, dialogueOnlyPlan(ordinaryDialogueMaxTokens), null);
        }
        RequestPlan dialoguePlan = dialogueOnlyPlan(ordinaryDialogueMaxTokens);
        Actor actor = context.actor();
        // A message with no war intent is handled only if it continues an earlier step;
        // handlePendingContinuation returns null when there is nothing to continue.
        if (kind == WarCommandIntentRules.Kind.NONE) {
            Result pending = handlePendingContinuation(
                context,
                playerMessage,
                now,
                declarationService,
                finalTransaction,
                dialoguePlan
            );
            return pending == null ? Result.passThrough() : pending;
        }
        WarTargetResolver.Result resolution = WarTargetResolver.resolve(
            actor.sourceMindId(),
            playerMessage,
            context.candidates()
        );
        if (resolution.status() == WarTargetResolver.Status.INVALID_SOURCE) {
            return handled(Outcome.INVALID_SOURCE, dialoguePlan, null);
        }
        if (resolution.status() == WarTargetResolver.Status.AMBIGUOUS) {
            return handled(Outcome.AMBIGUOUS_TARGET, dialoguePlan, null);
        }
        UUID candidateTarget = resolution.targetMindId();
        // Marks that the message itself named one target, which decides below whether a
        // confirmation may also open the request.
        boolean explicitTarget = resolution.status() == WarTargetResolver.Status.UNIQUE
            && candidateTarget != null;
        // With no target named, a non-confirmation asks the player to pick one. PENDING from that
        // call is reported as TARGET_NOT_FOUND, not as PENDING_CONFIRMATION. A confirmation falls
        // back to the target already pending.
        if (resolution.status() == WarTargetResolver.Status.NONE || candidateTarget == null) {
            if (kind != WarCommandIntentRules.Kind.CONFIRMATION) {
                WarDeclarationService.Result selected = declarationService.requestTargetSelection(
                    actor,
                    now
                );
                Outcome selectedOutcome = selected.status() == WarDeclarationService.Status.PENDING
                    ? Outcome.TARGET_NOT_FOUND
                    : map(selected.status());
                return handled(selectedOutcome, dialoguePlan, null);
            }
            candidateTarget = declarationService.pendingTarget(actor, now).orElse(null);
            if (candidateTarget == null) {
                return handled(Outcome.NO_PENDING_CONFIRMATION, dialoguePlan, null);
            }
        }
        // The target must appear in this turn's candidates, because its live and archived flags
        // come from the candidate entry.
        Candidate candidate = candidateById(context.candidates(), candidateTarget);
        if (candidate == null) {
            return handled(Outcome.INVALID_TARGET, dialoguePlan, candidateTarget);
        }
        WarDeclarationService.Target target = target(candidate);
        WarDeclarationService.Result result;
        // Three branches: a plain command only requests; a confirmation that names a target with
        // nothing pending requests and then confirms; any other confirmation confirms the pending
        // or named target.
        if (kind != WarCommandIntentRules.Kind.CONFIRMATION) {
            result = declarationService.request(actor, target, now);
        } else if (explicitTarget && declarationService.pendingTarget(actor, now).isEmpty()) {
            // An explicit target with nothing pending is requested and, if that leaves it
            // pending, confirmed in the same step.
            WarDeclarationService.Result requested = declarationService.request(actor, target, now);
            result = requested.status() == WarDeclarationService.Status.PENDING
                ? declarationService.confirmTransaction(actor, target, now, finalTransaction)
                : requested;
        } else {
            // Also reached when a confirmation names a target while something is already pending;
            // the target is then passed to confirmTransaction as it is.
            result = declarationService.confirmTransaction(actor, target, now, finalTransaction);
        }
        return handled(map(result.status()), dialoguePlan, candidateTarget);
    }

    /**
     * Returns null when nothing is awaited or pending, or when the message neither names a target
     * nor counts as a pending confirmation.
     */
    private static Result handlePendingContinuation(
        Context context,
        String playerMessage,
        long now,
        WarDeclarationService declarationService,
        WarDeclarationService.TransactionExecutor finalTransaction,
        RequestPlan dialoguePlan
    ) {
        Actor actor = context.actor();
        if (declarationService.awaitingTarget(actor, now)) {
            WarTargetResolver.Result second = WarTargetResolver.resolve(
                actor.sourceMindId(),
                playerMessage,
                context.candidates()
            );
            if (second.status() == WarTargetResolver.Status.INVALID_SOURCE) {
                return handled(Outcome.INVALID_SOURCE, dialoguePlan, null);
            }
            if (second.status() == WarTargetResolver.Status.AMBIGUOUS) {
                return handled(Outcome.AMBIGUOUS_TARGET, dialoguePlan, null);
            }
            // A NONE resolution falls through to the pending-confirmation check below instead of
            // being reported.
            if (second.status() == WarTargetResolver.Status.UNIQUE && second.targetMindId() != null) {
                Candidate selected = candidateById(context.candidates(), second.targetMindId());
                if (selected == null) {
                    return handled(Outcome.INVALID_TARGET, dialoguePlan, second.targetMindId());
                }
                WarDeclarationService.Result selectedResult = declarationService.request(
                    actor,
                    target(selected),
                    now
                );
                return handled(map(selectedResult.status()), dialoguePlan, second.targetMindId());
            }
        }
        // Checked even after a target prompt, so a confirming message can finish a declaration
        // that is already pending.
        UUID pending = declarationService.pendingTarget(actor, now).orElse(null);
        if (pending != null && WarCommandIntentRules.isPendingConfirmation(playerMessage)) {
            Candidate selected = candidateById(context.candidates(), pending);
            if (selected == null) {
                return handled(Outcome.INVALID_TARGET, dialoguePlan, pending);
            }
            WarDeclarationService.Result result = declarationService.confirmTransaction(
                actor,
                target(selected),
                now,
                finalTransaction
            );
            return handled(map(result.status()), dialoguePlan, pending);
        }
        return null;
    }

    private static WarDeclarationService.Target target(Candidate candidate) {
        return new WarDeclarationService.Target(
            candidate.mindId(),
            candidate.live(),
            candidate.archived()
        );
    }

    /**
     * Builds a plan for plain dialogue with empty prompt text and no extra token budgets. The
     * dialogue limit is floored at 1, so 0 or a negative value becomes 1.
     */
    private static RequestPlan dialogueOnlyPlan(int ordinaryDialogueMaxTokens) {
        PromptRouter.RouteInput input = new PromptRouter.RouteInput(
            false,
            false,
            false,
            "",
            List.of()
        );
        return TokenRoutingIntegrationRules.composeResolved(
            input,
            PromptRouteDecision.dialogue(),
            0,
            0,
            0,
            Math.max(1, ordinaryDialogueMaxTokens)
        );
    }

    /**
     * Returns the first non-null candidate with a matching id, and null for null inputs or when
     * none matches.
     */
    private static Candidate candidateById(List<Candidate> candidates, UUID targetMindId) {
        if (candidates == null || targetMindId == null) {
            return null;
        }
        for (Candidate candidate : candidates) {
            if (candidate != null && targetMindId.equals(candidate.mindId())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A null status is reported as FAILED; every other status maps to the outcome of the same
     * meaning.
     */
    private static Outcome map(WarDeclarationService.Status status) {
        if (status == null) {
            return Outcome.FAILED;
        }
        return switch (status) {
            case PENDING -> Outcome.PENDING_CONFIRMATION;
            case DECLARED -> Outcome.DECLARED;
            case TRUCE_BROKEN -> Outcome.TRUCE_BROKEN;
            case UNAUTHORIZED -> Outcome.UNAUTHORIZED;
            case INVALID_SOURCE -> Outcome.INVALID_SOURCE;
            case INVALID_TARGET -> Outcome.INVALID_TARGET;
            case NO_PENDING -> Outcome.NO_PENDING_CONFIRMATION;
            case FAILED -> Outcome.FAILED;
        };
    }

    /**
     * Every handled result is tagged WAR_COMMAND so the caller can tell it apart from ordinary
     * chat.
     */
    private static Result handled(
        Outcome outcome,
        RequestPlan requestPlan,
        UUID targetMindId
    ) {
        return new Result(true, outcome, AIRequestSource.WAR_COMMAND, requestPlan, targetMindId);
    }
}
