/* Stand-in for Mojang's Brigadier (com.mojang.brigadier.context.CommandContext), used only to build and run MC-Sync here, not shipped. */
package com.mojang.brigadier.context;

import java.util.Map;

/**
 * The source and the parsed arguments a command runs with.
 *
 * @param <S> the command source type
 */
public class CommandContext<S> {

    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    /**
     * @param source    who runs the command
     * @param input     the command line
     * @param arguments the parsed arguments by name
     */
    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
    }

    /** @return who runs the command */
    public S getSource() {
        return source;
    }

    /** @return the command line */
    public String getInput() {
        return input;
    }

    /**
     * @param name  the argument's name
     * @param clazz the argument's type
     * @param <V>   the argument's type
     * @return the parsed argument
     * @throws IllegalArgumentException when there is no such argument of that type
     */
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("No such argument '" + name + "' of type " + clazz.getName());
        }
        return clazz.cast(value);
    }
}
