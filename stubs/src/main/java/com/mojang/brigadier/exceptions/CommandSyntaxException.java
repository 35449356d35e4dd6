// Stand-in for Brigadier, written for this mod's calls; not the real library.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A command line that cannot be parsed or run, optionally with the input and the position of the fault. */
public class CommandSyntaxException extends Exception {
    private final String text;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        // Keeps a stack trace, unlike Brigadier, which skips it by default.
        super(message);
        this.text = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message without the position. */
    public Message getRawMessage() {
        return () -> text;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }

    /** The message, followed by the input up to the fault when they are known. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return text;
        int end = Math.min(cursor, input.length());
        int start = Math.max(0, end - 10);
        return text + " at position " + cursor + ": " + (start > 0 ? "..." : "") + input.substring(start, end) + "<--[HERE]";
    }
}
