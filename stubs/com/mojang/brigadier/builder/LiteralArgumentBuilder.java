/* Stand-in for Mojang's Brigadier (com.mojang.brigadier.builder.LiteralArgumentBuilder), used only to build and run MC-Sync here, not shipped. */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

/**
 * Builds a literal node.
 *
 * @param <S> the command source type
 */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {

    private final String literal;

    /**
     * @param literal the word
     */
    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    /**
     * @param name the word
     * @param <S>  the command source type
     * @return a builder for that word
     */
    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public LiteralCommandNode<S> build() {
        // No requirement, redirect or fork is passed, unlike Brigadier's build().
        LiteralCommandNode<S> node = new LiteralCommandNode<>(literal, getCommand());
        for (CommandNode<S> argument : getArguments()) {
            node.addChild(argument);
        }
        return node;
    }
}
