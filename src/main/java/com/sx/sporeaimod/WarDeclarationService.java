/*
 * Runs a two-step war declaration for a player acting for a source mind. A request stores a
 * pending target in the store; a later confirm runs the war transaction against that target and
 * then consumes the pending entry. Each step first checks that the actor may act: an operator or
 * the mind's favored player, with a live, unarchived source. It also checks that the target is a
 * different live, unarchived mind. Every outcome comes back as a Result status carrying the mind
 * ids, not as an exception.
 */
package com.sx.sporeaimod;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class WarDeclarationService {
    /**
     * Entries are keyed by player and source mind, and each call passes its now through to the
     * store.
     */
    private final PendingWarDeclarationStore pending;

    public WarDeclarationService(PendingWarDeclarationStore pending) {
        this.pending = Objects.requireNonNull(pending, "pending");
    }

    /**
     * A selection refused by the store is reported as INVALID_SOURCE.
     */
    public Result requestTargetSelection(Actor actor, long now) {
        Status validation = validateActor(actor);
        if (validation != null) return result(validation, actor, null);
        boolean stored = pending.beginTargetSelection(
                actor.playerId(), actor.sourceMindId(), now);
        return result(
                stored ? Status.PENDING : Status.INVALID_SOURCE, actor, null);
    }

    public boolean awaitingTarget(Actor actor, long now) {
        if (actor == null || actor.playerId() == null || actor.sourceMindId() == null) return false;
        return pending.awaitingTarget(actor.playerId(), actor.sourceMindId(), now);
    }

    /**
     * Both sides are validated before storing; a store refusal is reported as INVALID_TARGET.
     */
    public Result request(Actor actor, Target target, long now) {
        Status validation = validate(actor, target);
        if (validation != null) return result(validation, actor, target);
        boolean stored = pending.put(
                actor.playerId(), actor.sourceMindId(), target.mindId(), now);
        return result(stored ? Status.PENDING : Status.INVALID_TARGET, actor, target);
    }

    public Optional<UUID> pendingTarget(Actor actor, long now) {
        if (actor == null || actor.playerId() == null || actor.sourceMindId() == null) {
            return Optional.empty();
        }
        return pending.peek(actor.playerId(), actor.sourceMindId(), now);
    }

    /**
     * Adapts a boolean executor: true counts as a plain declaration, so this path never reports
     * TRUCE_BROKEN. A null executor gives FAILED.
     */
    public Result confirm(Actor actor, Target target, long now, Executor executor) {
        return confirmTransaction(actor, target, now, executor == null ? null : (source, destination) ->
                executor.execute(source, destination)
                        ? TransactionResult.declared()
                        : TransactionResult.failed());
    }

    public Result confirmTransaction(
            Actor actor, Target target, long now, TransactionExecutor executor) {
        Status validation = validate(actor, target);
        if (validation != null) return result(validation, actor, target);
        UUID expected = pending.peek(actor.playerId(), actor.sourceMindId(), now).orElse(null);
        if (expected == null) return result(Status.NO_PENDING, actor, target);
        // The confirmed target must equal the pending one. A different target gets INVALID_TARGET,
        // and the pending entry stays in place.
        if (!expected.equals(target.mindId())) return result(Status.INVALID_TARGET, actor, target);
        if (executor == null) return result(Status.FAILED, actor, target);
        // The transaction runs before the pending entry is consumed, so a failed transaction
        // leaves the request pending.
        TransactionResult transaction =
                executor.execute(actor.sourceMindId(), target.mindId());
        if (transaction == null || !transaction.successful()) {
            return result(Status.FAILED, actor, target);
        }
        UUID consumed = pending.confirm(
                actor.playerId(), actor.sourceMindId(), now).orElse(null);
        // If the store no longer yields the same target when consuming, the result is FAILED even
        // though the transaction already succeeded.
        if (!expected.equals(consumed)) return result(Status.FAILED, actor, target);
        return result(transaction.outcome() == TransactionOutcome.TRUCE_BROKEN
                ? Status.TRUCE_BROKEN : Status.DECLARED, actor, target);
    }

    private static Status validate(Actor actor, Target target) {
        Status actorValidation = validateActor(actor);
        if (actorValidation != null) return actorValidation;
        // A mind cannot declare war on itself.
        if (target == null
                || target.mindId() == null
                || !target.live()
                || target.archived()
                || actor.sourceMindId().equals(target.mindId())) {
            return Status.INVALID_TARGET;
        }
        return null;
    }

    private static Status validateActor(Actor actor) {
        if (actor == null
                || actor.playerId() == null
                || actor.sourceMindId() == null
                || !actor.sourceLive()
                || actor.sourceArchived()) {
            return Status.INVALID_SOURCE;
        }
        // Authorization is checked only after the source is valid, so a null or archived source
        // reports INVALID_SOURCE, not UNAUTHORIZED.
        if (!actor.operator() && !actor.playerId().equals(actor.favoredPlayerId())) {
            return Status.UNAUTHORIZED;
        }
        return null;
    }

    /**
     * Ids are taken from whatever was passed, and are null where the actor or target was null.
     */
    private static Result result(Status status, Actor actor, Target target) {
        return new Result(
                status,
                actor == null ? null : actor.sourceMindId(),
                target == null ? null : target.mindId());
    }

    public enum Status {
        PENDING,
        DECLARED,
        TRUCE_BROKEN,
        UNAUTHORIZED,
        INVALID_SOURCE,
        INVALID_TARGET,
        NO_PENDING,
        FAILED
    }

    public enum TransactionOutcome {
        DECLARED,
        TRUCE_BROKEN,
        FAILED
    }

    public record TransactionResult(TransactionOutcome outcome) {
        /**
         * A null outcome becomes FAILED, so successful never sees null.
         */
        public TransactionResult {
            outcome = outcome == null ? TransactionOutcome.FAILED : outcome;
        }

        public static TransactionResult declared() {
            return new TransactionResult(TransactionOutcome.DECLARED);
        }

        public static TransactionResult truceBroken() {
            return new TransactionResult(TransactionOutcome.TRUCE_BROKEN);
        }

        public static TransactionResult failed() {
            return new TransactionResult(TransactionOutcome.FAILED);
        }

        /**
         * A broken truce counts as success, so confirmTransaction consumes the pending entry for
         * it as well.
         */
        public boolean successful() {
            return outcome == TransactionOutcome.DECLARED
                    || outcome == TransactionOutcome.TRUCE_BROKEN;
        }
    }

    public record Actor(
            UUID playerId,
            UUID sourceMindId,
            UUID favoredPlayerId,
            boolean operator,
            boolean sourceLive,
            boolean sourceArchived
    ) {}

    public record Result(
            Status status,
            UUID sourceMindId,
            UUID targetMindId
    ) {}

    public record Target(UUID mindId, boolean live, boolean archived) {}

    @FunctionalInterface
    public interface Executor {
        boolean execute(UUID sourceMindId, UUID targetMindId);
    }

    @FunctionalInterface
    public interface TransactionExecutor {
        TransactionResult execute(UUID sourceMindId, UUID targetMindId);
    }
}
