/* Stand-in for Mojang's Brigadier (com.mojang.brigadier.tree.CommandNode), used only to build and run MC-Sync here, not shipped. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One node of the command tree: a literal word or an argument, with the nodes that may follow it.
 *
 * @param <S> the command source type
 */
public abstract class CommandNode<S> {

    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    /**
     * @param command what the node runs when the input ends here, or {@code null}
     */
    protected CommandNode(Command<S> command) {
        this.command = command;
    }

    /** @return what the node runs when the input ends here, or {@code null} when it cannot end here */
    public Command<S> getCommand() {
        return command;
    }

    /** @return the nodes that may follow, in the order they were added */
    public Collection<CommandNode<S>> getChildren() {
        return Collections.unmodifiableCollection(children.values());
    }

    /**
     * @param name the child's name
     * @return the child of that name, or {@code null}
     */
    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /**
     * Adds a child; a child of the same name is merged into the existing one.
     *
     * @param node the child
     */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) existing.command = node.getCommand();
        for (CommandNode<S> grandchild : node.getChildren()) {
            existing.addChild(grandchild);
        }
    }

    /** @return the node's name */
    public abstract String getName();

    /** @return how the node is written in a usage, e.g. {@code add} or {@code <player>} */
    public abstract String getUsageText();

    /**
     * Reads this node from the input at the reader's cursor.
     *
     * @param reader    the command line
     * @param arguments where a parsed argument value goes, by name
     * @return whether the node matched; the cursor is then past it, else where it was
     */
    public abstract boolean parse(StringReader reader, Map<String, Object> arguments);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "<" + getName() + ">";
    }
}
