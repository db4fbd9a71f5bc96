package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Replacement for brigadier's literal and argument builders, not the library: each builder is also its own node of the
 * command tree, a literal word when it has no argument type.
 */
public class ArgumentBuilder<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final List<ArgumentBuilder<S>> children = new ArrayList<>();
    private Command<S> command;

    public ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    /**
     * Matches what is left of the line against this node's children, word by word (a greedy argument takes the rest),
     * and puts each argument's value into the context; returns the command of the node the line ends on.
     */
    public Command<S> parse(String rest, CommandContext<S> context) throws CommandSyntaxException {
        if (rest.isEmpty()) {
            if (command == null) {
                throw new CommandSyntaxException("Incomplete command, expected: " + children.stream()
                        .map(c -> c.type == null ? c.name : "<" + c.name + ">").collect(Collectors.joining(" | ")));
            }
            return command;
        }
        String word = rest.split(" ", 2)[0];
        CommandSyntaxException error = null;
        for (ArgumentBuilder<S> child : children) {
            String token = child.type != null && child.type.isGreedy() ? rest : word;
            if (child.type == null && !child.name.equals(token)) {
                continue;
            }
            if (child.type != null) {
                try {
                    context.putArgument(child.name, child.type.parse(token));
                } catch (CommandSyntaxException e) {
                    error = e;
                    continue;
                }
            }
            return child.parse(rest.substring(token.length()).stripLeading(), context);
        }
        throw error != null ? error : new CommandSyntaxException("Unknown command: " + word);
    }
}
