/* Stand-in for Mojang's Brigadier (com.mojang.brigadier.builder.ArgumentBuilder), used only to build and run MC-Sync here, not shipped. */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a command node with what follows it.
 *
 * @param <S> the command source type
 * @param <T> the builder's own type
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {

    /**
     * Same-named nodes are both kept here; Brigadier's then() merges them.
     */
    private final List<CommandNode<S>> arguments = new ArrayList<>();
    private Command<S> command;

    /**
     * @param argument a node that may follow this one
     * @return this builder
     */
    public T then(ArgumentBuilder<S, ?> argument) {
        arguments.add(argument.build());
        return getThis();
    }

    /**
     * @param command what the node runs when the input ends here
     * @return this builder
     */
    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    /** @return what the node runs when the input ends here, or {@code null} */
    public Command<S> getCommand() {
        return command;
    }

    /** @return the nodes that may follow */
    protected List<CommandNode<S>> getArguments() {
        return arguments;
    }

    /** @return this builder */
    protected abstract T getThis();

    /** @return the node with its children */
    public abstract CommandNode<S> build();
}
