/* Stand-in for Mojang's Brigadier (com.mojang.brigadier.tree.LiteralCommandNode), used only to build and run MC-Sync here, not shipped. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;

import java.util.Map;

/**
 * A fixed word, such as {@code whitelist} or {@code add}.
 *
 * @param <S> the command source type
 */
public class LiteralCommandNode<S> extends CommandNode<S> {

    private final String literal;

    /**
     * @param literal the word
     * @param command what the node runs when the input ends here, or {@code null}
     */
    public LiteralCommandNode(String literal, Command<S> command) {
        super(command);
        this.literal = literal;
    }

    /** @return the word */
    public String getLiteral() {
        return literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public String getUsageText() {
        return literal;
    }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        int start = reader.getCursor();
        int end = start + literal.length();
        if (!reader.getString().startsWith(literal, start)) return false;
        if ((end < reader.getString().length()) && (reader.getString().charAt(end) != ' ')) return false;
        reader.setCursor(end);
        return true;
    }
}
