/* Stand-in for Mojang's Brigadier (com.mojang.brigadier.arguments.ArgumentType), used only to build and run MC-Sync here, not shipped. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Reads one argument's value from the command line.
 *
 * @param <T> the value type
 */
public interface ArgumentType<T> {

    /**
     * @param reader the command line, at the argument
     * @return the value, the reader moved past it
     * @throws CommandSyntaxException when the text is no such value
     */
    T parse(StringReader reader) throws CommandSyntaxException;
}
