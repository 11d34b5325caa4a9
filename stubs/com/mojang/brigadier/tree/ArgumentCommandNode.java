/* Stand-in for Mojang's Brigadier (com.mojang.brigadier.tree.ArgumentCommandNode), used only to build and run MC-Sync here, not shipped. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

/**
 * A named argument, such as {@code <player>}.
 *
 * @param <S> the command source type
 * @param <T> the argument's value type
 */
public class ArgumentCommandNode<S, T> extends CommandNode<S> {

    private final String name;
    private final ArgumentType<T> type;

    /**
     * @param name    the argument's name
     * @param type    how the value is read
     * @param command what the node runs when the input ends here, or {@code null}
     */
    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command) {
        super(command);
        this.name = name;
        this.type = type;
    }

    /** @return how the value is read */
    public ArgumentType<T> getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUsageText() {
        return "<" + name + ">";
    }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        int start = reader.getCursor();
        try {
            T value = type.parse(reader);
            // Brigadier's node throws, and its dispatcher checks the separator; this stub does
            // both here, returning false.
            if (reader.canRead() && (reader.peek() != ' ')) {
                reader.setCursor(start);
                return false;
            }
            arguments.put(name, value);
            return true;
        } catch (CommandSyntaxException e) {
            reader.setCursor(start);
            return false;
        }
    }
}
