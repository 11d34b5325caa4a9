/* Stand-in for Mojang's Brigadier (com.mojang.brigadier.tree.RootCommandNode), used only to build and run MC-Sync here, not shipped. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

import java.util.Map;

/**
 * The root of the command tree; its children are the commands.
 *
 * @param <S> the command source type
 */
public class RootCommandNode<S> extends CommandNode<S> {

    /** Creates an empty root. */
    public RootCommandNode() {
        super(null);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getUsageText() {
        return "";
    }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        return false;
    }
}
