/* Stand-in for Mojang's Brigadier (com.mojang.brigadier.arguments.StringArgumentType), used only to build and run MC-Sync here, not shipped. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * A text argument: one word, or the rest of the line.
 */
public final class StringArgumentType implements ArgumentType<String> {

    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** @return an argument of one word */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    /** @return an argument taking the rest of the line */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    /**
     * @param context the command's context
     * @param name    the argument's name
     * @return the argument's text
     */
    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text;
        if (greedy) {
            text = reader.getRemaining();
            reader.setCursor(reader.getString().length());
        } else {
            text = reader.readUnquotedString();
        }
        if (text.isEmpty()) throw new CommandSyntaxException("Expected string", reader.getString(), start);
        return text;
    }
}
