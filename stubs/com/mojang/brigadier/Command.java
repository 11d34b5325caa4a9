/* Stand-in for Mojang's Brigadier (com.mojang.brigadier.Command), used only to build and run MC-Sync here, not shipped. */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * What an executable command node runs.
 *
 * @param <S> the command source type
 */
@FunctionalInterface
public interface Command<S> {

    /** The usual result of a command that worked. */
    int SINGLE_SUCCESS = 1;

    /**
     * Runs the command.
     *
     * @param context the parsed input and the source
     * @return the command's result
     * @throws CommandSyntaxException when the command refuses the input
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
