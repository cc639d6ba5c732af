/*
 * Registers the dispatch command and sends chat intents through the same dispatch logic. build
 * creates a help root, new and existing subcommands that take a count, a position and a greedy
 * target, and a cancel subcommand. handleChat maps a parsed chat result to a cancel, a call to
 * run, or a details message. run finds the target mob by UUID or by name in the player's war
 * context, passes it to the dispatch service and reports the outcome.
 */
package com.sx.sporeaimod;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

public final class ManualDispatchCommands {
    private ManualDispatchCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("dispatch")
            .executes(c -> { c.getSource().sendSuccess(() -> Component.translatable("spore_ai.dispatch.help"), false); return 1; });
        // Both modes get the same argument chain, and the literal mode name is passed unchanged to
        // run.
        for (String mode : new String[]{"new", "existing"}) root.then(Commands.literal(mode).then(Commands.argument("count", IntegerArgumentType.integer(1, 256))
            .then(Commands.argument("position", BlockPosArgument.blockPos())
                .then(Commands.argument("target", StringArgumentType.greedyString())
                    .executes(c -> run(c.getSource(), mode, IntegerArgumentType.getInteger(c, "count"), BlockPosArgument.getBlockPos(c, "position"), StringArgumentType.getString(c, "target")))))));
        // The number of cancelled dispatches is the command result, so cancelling nothing returns
        // 0.
        root.then(Commands.literal("cancel").executes(c -> {
            int n = WarCoreRaidService.cancelOwn(c.getSource().getPlayerOrException());
            c.getSource().sendSuccess(() -> Component.translatable("spore_ai.dispatch.cancelled", n), false);
            return n;
        }));
        return root;
    }

    public static void handleChat(ServerPlayer player, ManualDispatchChatRules.Result intent) {
            if (intent.kind() == ManualDispatchChatRules.Kind.CANCEL) {
                int count = WarCoreRaidService.cancelOwn(player);
                player.sendSystemMessage(Component.translatable("spore_ai.dispatch.cancelled", count));
            } else if (intent.kind() == ManualDispatchChatRules.Kind.ORDER) {
                // Chat orders reuse the command path through a source built from the player, and a
                // syntax exception is shown as an invalid denial.
                try {
                    run(player.createCommandSourceStack(), intent.mode(), intent.count(),
                        new BlockPos(intent.x(), intent.y(), intent.z()), intent.target());
                } catch (CommandSyntaxException invalid) {
                    player.sendSystemMessage(WarDispatchFeedback.message(WarDispatchResult.denied("invalid")));
                }
            } else player.sendSystemMessage(Component.translatable("spore_ai.dispatch.chat_details"));
    }

    private static int run(CommandSourceStack source, String mode, int count, BlockPos point, String query) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        WarCommandCoordinator.Context context = WarCommandServerGateway.context(player);
        Mob target = null;
        // The target may be given directly as an entity UUID.
        try {
            Entity entity = player.serverLevel().getEntity(UUID.fromString(query.trim()));
            if (entity instanceof Mob mob) target = mob;
        } catch (IllegalArgumentException ignored) { }
        // Name resolution needs an actor in the context; without one the target stays null.
        if (target == null && context.actor() != null) {
            WarTargetResolver.Result resolved = WarTargetResolver.resolve(
                context.actor().sourceMindId(), query, context.candidates());
            if (resolved.status() == WarTargetResolver.Status.UNIQUE) {
                // The resolved mind must own exactly one living core within 64 blocks of the
                // destination on each axis. Zero matches, or several, leave the target unresolved.
                List<Mob> matches = player.serverLevel().getEntitiesOfClass(Mob.class,
                    new AABB(point).inflate(64.0), m -> m.isAlive() && WarCombatObjectiveRuntime.isCore(m)
                    && resolved.targetMindId().equals(MindAffiliationManager.getAffiliatedMindId(m)));
                if (matches.size() == 1) target = matches.getFirst();
            }
        }
        // Every unresolved target, whatever the cause, gets the same target_near_destination
        // denial.
        WarDispatchResult result = target == null
            ? WarDispatchResult.denied("target_near_destination")
            : ManualDispatchService.requestDetailed(player, mode, count, point, target);
        // A denied request returns 0, so the command counts as unsuccessful.
        if (!result.accepted()) {
            source.sendFailure(WarDispatchFeedback.message(result));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("spore_ai.dispatch.started", count, point.getX(), point.getY(), point.getZ()), false);
        return 1;
    }
}
