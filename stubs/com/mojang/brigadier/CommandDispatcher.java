// Stand-in for Brigadier: com.mojang.brigadier.CommandDispatcher, registers command trees and parses/executes command strings.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return (LiteralCommandNode<S>) root.getChild(command.getLiteral());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs the single found command; Brigadier's execute also follows redirect forks and reports
     * results to a result consumer.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.command() == null) {
            throw parse.failure();
        }
        return parse.command().run(parse.getContext());
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    /**
     * Tries every usable child in tree order and keeps the first branch that reaches a command,
     * without following redirects; Brigadier itself tries only the literal matching the next word,
     * or else the argument children, and ranks the candidate parses.
     */
    public ParseResults<S> parse(StringReader command, S source) {
        StringReader reader = new StringReader(command);
        Map<String, Object> arguments = new LinkedHashMap<>();
        Failure failure = new Failure();
        Command<S> found = parseChildren(root, reader, source, arguments, failure);
        if (found == null) {
            reader.setCursor(failure.cursor);
        }
        CommandSyntaxException error = found != null ? null
                : failure.error != null ? failure.error : UNKNOWN_COMMAND.createWithContext(reader);
        return new ParseResults<>(new CommandContext<>(source, reader.getString(), arguments), found, reader, error);
    }

    /** The furthest error seen while trying the branches of the tree. */
    private static final class Failure {
        int cursor;
        CommandSyntaxException error;

        void offer(int at, CommandSyntaxException candidate) {
            if (error == null || at > cursor) {
                cursor = at;
                error = candidate;
            }
        }

        void reach(int at) {
            if (error == null && at > cursor) {
                cursor = at;
            }
        }
    }

    /** Tries the usable children of node in order; on success the reader is at the end and arguments holds the values. */
    private Command<S> parseChildren(CommandNode<S> node, StringReader reader, S source,
                                     Map<String, Object> arguments, Failure failure) {
        int start = reader.getCursor();
        failure.reach(start);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> values = new LinkedHashMap<>(arguments);
            try {
                if (!parseNode(child, reader, values)) {
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw EXPECTED_SEPARATOR.createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                failure.offer(Math.max(e.getCursor(), start), e);
                continue;
            }
            Command<S> found = null;
            if (!reader.canRead()) {
                found = child.getCommand();
                if (found == null) {
                    failure.offer(reader.getCursor(), UNKNOWN_COMMAND.createWithContext(reader));
                }
            } else if (reader.canRead(2)) {
                reader.skip();
                found = parseChildren(child, reader, source, values, failure);
            } else {
                failure.offer(reader.getCursor(), EXPECTED_SEPARATOR.createWithContext(reader));
            }
            if (found != null) {
                arguments.clear();
                arguments.putAll(values);
                return found;
            }
        }
        reader.setCursor(start);
        return null;
    }

    /** Returns false when a literal does not match; argument nodes store their parsed value. */
    private boolean parseNode(CommandNode<S> node, StringReader reader, Map<String, Object> values)
            throws CommandSyntaxException {
        if (node instanceof LiteralCommandNode<S> literal) {
            String word = literal.getLiteral();
            int start = reader.getCursor();
            int end = start + word.length();
            if (!reader.getString().startsWith(word, start)
                    || end < reader.getTotalLength() && reader.getString().charAt(end) != ' ') {
                return false;
            }
            reader.setCursor(end);
            return true;
        }
        ArgumentCommandNode<S, ?> argument = (ArgumentCommandNode<S, ?>) node;
        values.put(argument.getName(), argument.getType().parse(reader));
        return true;
    }
}
