/* Stand-in for Mojang's Brigadier (com.mojang.brigadier.CommandDispatcher), used only to build and run MC-Sync here, not shipped. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The command tree: registers commands, runs a command line, and describes the usage of its nodes.
 *
 * <p>
 * The stand-in nodes carry no requirements, so every node is usable by every source.
 *
 * @param <S> the command source type
 */
public class CommandDispatcher<S> {

    /** Said when the first word is no command, or the input ends before a command can run. */
    public static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    /** Said when a later word fits none of the nodes that may follow. */
    public static final String UNKNOWN_ARGUMENT = "Incorrect argument for command";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** @return the root of the tree; its children are the commands */
    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Adds a command to the tree.
     *
     * @param command the command's builder
     * @return the command's node
     */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Parses a command line (without a leading slash) and runs the command it names.
     *
     * @param input  the command line
     * @param source who runs it
     * @return the command's result
     * @throws CommandSyntaxException when the line names no complete command, or the command refuses it
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                // The node parsed so far ended at a space, which separates it from the next.
                reader.skip();
            }
            CommandNode<S> next = parseChild(node, reader, arguments);
            if (next == null) {
                // Points at the end of the word that fits nowhere.
                reader.readUnquotedString();
                throw new CommandSyntaxException((node == root) ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT, input,
                        reader.getCursor());
            }
            node = next;
        }
        if ((node == root) || (node.getCommand() == null)) {
            throw new CommandSyntaxException(UNKNOWN_COMMAND, input, reader.getCursor());
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    /** The child that reads the input at the cursor: a literal first, else the first argument that parses. */
    private CommandNode<S> parseChild(CommandNode<S> node, StringReader reader, Map<String, Object> arguments) {
        for (CommandNode<S> child : node.getChildren()) {
            if ((child instanceof LiteralCommandNode) && child.parse(reader, arguments)) return child;
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode) && child.parse(reader, arguments)) return child;
        }
        return null;
    }

    /**
     * The short usage of each child of a node: its own usage text, followed by what may follow it, written as the
     * one continuation there is, {@code (a|b)} when it branches, and in {@code [...]} when the child can already run
     * on its own.
     *
     * @param node   the node whose children are described
     * @param source who asks
     * @return the usage of each child, in the children's order
     */
    public Map<CommandNode<S>, String> getSmartUsage(CommandNode<S> node, S source) {
        Map<CommandNode<S>, String> result = new LinkedHashMap<>();
        boolean optional = node.getCommand() != null;
        for (CommandNode<S> child : node.getChildren()) {
            String usage = smartUsage(child, optional, false);
            if (usage != null) result.put(child, usage);
        }
        return result;
    }

    private String smartUsage(CommandNode<S> node, boolean optional, boolean deep) {
        String self = optional ? "[" + node.getUsageText() + "]" : node.getUsageText();
        if (deep) return self;
        boolean childOptional = node.getCommand() != null;
        Collection<CommandNode<S>> children = node.getChildren();
        if (children.size() == 1) {
            String usage = smartUsage(children.iterator().next(), childOptional, childOptional);
            return self + " " + usage;
        }
        if (children.size() > 1) {
            Set<String> childUsage = new LinkedHashSet<>();
            for (CommandNode<S> child : children) {
                childUsage.add(smartUsage(child, childOptional, true));
            }
            if (childUsage.size() == 1) {
                String usage = childUsage.iterator().next();
                return self + " " + (childOptional ? "[" + usage + "]" : usage);
            }
            StringBuilder branches = new StringBuilder(childOptional ? "[" : "(");
            for (CommandNode<S> child : children) {
                if (branches.length() > 1) branches.append('|');
                branches.append(child.getUsageText());
            }
            return self + " " + branches.append(childOptional ? "]" : ")");
        }
        return self;
    }

    /**
     * Every full usage below a node, one per place the input may end; the node's own usage text is not included.
     *
     * @param node       the node to start from
     * @param source     who asks
     * @param restricted whether to leave out what the source may not use (the stand-in has no requirements)
     * @return the usages, e.g. {@code add <player>}, {@code remove <player>}, {@code list} for {@code whitelist}
     */
    public String[] getAllUsage(CommandNode<S> node, S source, boolean restricted) {
        List<String> result = new ArrayList<>();
        allUsage(node, result, "");
        return result.toArray(new String[0]);
    }

    private void allUsage(CommandNode<S> node, List<String> result, String prefix) {
        if (node.getCommand() != null) result.add(prefix);
        for (CommandNode<S> child : node.getChildren()) {
            allUsage(child, result, prefix.isEmpty() ? child.getUsageText() : prefix + " " + child.getUsageText());
        }
    }
}
