// Stand-in for Brigadier's CommandSyntaxException: a readable parse/usage error, with the input and cursor it refers to.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final String message;
    private final String input;
    private final int cursor;
    private final boolean unknownCommand;

    /** An error without a position in the input (e.g. "No player was found"). */
    public CommandSyntaxException(String message) { this(message, null, -1, false); }

    /** An error at the reader's current position. */
    public CommandSyntaxException(String message, StringReader reader) { this(message, reader.getString(), reader.getCursor(), false); }

    /** unknownCommand: the input does not name a command of this dispatcher (a client handler lets the server try it). */
    public CommandSyntaxException(String message, String input, int cursor, boolean unknownCommand) {
        super(message, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
        this.unknownCommand = unknownCommand;
    }

    public String getRawMessage() { return message; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }
    public boolean isUnknownCommand() { return unknownCommand; }

    /** Up to 10 characters before the cursor, the rest of the input from the cursor in brackets, then "<--[HERE]"; null without input. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int c = Math.min(cursor, input.length());
        return (c > 10 ? "..." : "") + input.substring(Math.max(0, c - 10), c) + (c < input.length() ? "[" + input.substring(c) + "]" : "") + "<--[HERE]";
    }

    @Override
    public String getMessage() {
        String ctx = getContext();
        return ctx == null ? message : message + " at position " + cursor + ": " + ctx;
    }
}
