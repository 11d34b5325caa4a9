/* Stand-in for Mojang's Brigadier (com.mojang.brigadier.builder.RequiredArgumentBuilder), used only to build and run MC-Sync here, not shipped. */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;

/**
 * Builds an argument node.
 *
 * @param <S> the command source type
 * @param <T> the argument's value type
 */
public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {

    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    /**
     * @param name the argument's name
     * @param type how the value is read
     * @param <S>  the command source type
     * @param <T>  the argument's value type
     * @return a builder for that argument
     */
    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    @Override
    public ArgumentCommandNode<S, T> build() {
        // Unlike Brigadier, no suggestions, requirement or redirect reach the node.
        ArgumentCommandNode<S, T> node = new ArgumentCommandNode<>(name, type, getCommand());
        for (CommandNode<S> argument : getArguments()) {
            node.addChild(argument);
        }
        return node;
    }
}
