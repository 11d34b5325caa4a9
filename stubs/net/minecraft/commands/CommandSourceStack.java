/* Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack, used only to build and run MC-Sync here, not shipped. */
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * What a command runs as: the {@link CommandSource} its answers go to, the name it acts under and the server.
 */
public class CommandSourceStack {

    private final CommandSource source;
    private final String textName;
    private final MinecraftServer server;

    /**
     * @param source   where answers go
     * @param textName the name the command acts under, e.g. {@code Server}
     * @param server   the server
     */
    public CommandSourceStack(CommandSource source, String textName, MinecraftServer server) {
        this.source = source;
        this.textName = textName;
        this.server = server;
    }

    /**
     * @param source where answers should go
     * @return this stack with answers going there
     */
    public CommandSourceStack withSource(CommandSource source) {
        return (source == this.source) ? this : new CommandSourceStack(source, textName, server);
    }

    /**
     * Answers success to the source, if it shows success. (Telling operators is not modelled: the stand-in has none.)
     *
     * @param message      the answer
     * @param allowLogging whether operators may be told
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        if (source.acceptsSuccess()) source.sendSystemMessage(message.get());
    }

    /**
     * Answers failure to the source, if it shows failures.
     *
     * @param message the answer
     */
    public void sendFailure(Component message) {
        if (source.acceptsFailure()) source.sendSystemMessage(message);
    }

    /** @return the name the command acts under */
    public String getTextName() {
        return textName;
    }

    /** @return the server */
    public MinecraftServer getServer() {
        return server;
    }
}
