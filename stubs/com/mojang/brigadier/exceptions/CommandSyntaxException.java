/* Stand-in for Mojang's Brigadier (com.mojang.brigadier.exceptions.CommandSyntaxException), used only to build and run MC-Sync here, not shipped. */
package com.mojang.brigadier.exceptions;

/**
 * A command line that cannot be parsed, or a command that refuses its input.
 */
public class CommandSyntaxException extends Exception {

    private static final long serialVersionUID = 1L;

    /** How much of the input the context shows before the cursor. */
    public static final int CONTEXT_AMOUNT = 10;

    private final String message;
    private final String input;
    private final int cursor;

    /**
     * A refusal without a position in the input.
     *
     * @param message what went wrong
     */
    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    /**
     * A parse error at a position in the input.
     *
     * @param message what went wrong
     * @param input   the command line
     * @param cursor  where it went wrong
     */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return (context == null) ? message : message + " at position " + cursor + ": " + context;
    }

    /** @return what went wrong, without the position */
    public String getRawMessage() {
        return message;
    }

    /** @return the command line, or {@code null} */
    public String getInput() {
        return input;
    }

    /** @return where it went wrong, or -1 */
    public int getCursor() {
        return cursor;
    }

    /** @return the input up to the error followed by {@code <--[HERE]}, or {@code null} without a position */
    public String getContext() {
        if ((input == null) || (cursor < 0)) return null;
        int end = Math.min(input.length(), cursor);
        StringBuilder builder = new StringBuilder();
        if (end > CONTEXT_AMOUNT) builder.append("...");
        builder.append(input, Math.max(0, end - CONTEXT_AMOUNT), end);
        return builder.append("<--[HERE]").toString();
    }
}
