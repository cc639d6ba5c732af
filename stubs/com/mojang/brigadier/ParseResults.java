// Stand-in for Brigadier: com.mojang.brigadier.ParseResults, the outcome of parsing a command string.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class ParseResults<S> {
    private final CommandContext<S> context;
    private final Command<S> command;
    private final StringReader reader;
    private final CommandSyntaxException failure;

    ParseResults(CommandContext<S> context, Command<S> command, StringReader reader, CommandSyntaxException failure) {
        this.context = context;
        this.command = command;
        this.reader = reader;
        this.failure = failure;
    }

    /** Parsed source and arguments; complete only when parsing succeeded. */
    public CommandContext<S> getContext() {
        return context;
    }

    public StringReader getReader() {
        return reader;
    }

    Command<S> command() {
        return command;
    }

    CommandSyntaxException failure() {
        return failure;
    }
}
