package com.mojang.brigadier.exceptions;

/** Replacement for brigadier's parse error, not the library: a line that does not match the command tree. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
