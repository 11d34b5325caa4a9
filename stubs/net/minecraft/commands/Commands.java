/* Stand-in for Minecraft's net.minecraft.commands.Commands (and its whitelist, say and list commands), used only to build and run MC-Sync here, not shipped. */
package net.minecraft.commands;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.UserWhiteList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The server's commands: {@code whitelist add <player>}, {@code whitelist remove <player>}, {@code whitelist list},
 * {@code say <message>} and {@code list}.
 */
public class Commands {

    private static final Logger LOGGER = LogManager.getLogger(Commands.class);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Creates the command tree. */
    public Commands() {
        dispatcher.register(literal("whitelist")
                .then(literal("add").then(argument("player", StringArgumentType.word()).executes(Commands::whitelistAdd)))
                .then(literal("remove").then(argument("player", StringArgumentType.word())
                        .executes(Commands::whitelistRemove)))
                .then(literal("list").executes(Commands::whitelistList)));
        dispatcher.register(literal("say")
                .then(argument("message", StringArgumentType.greedyString()).executes(Commands::say)));
        dispatcher.register(literal("list").executes(Commands::list));
    }

    /**
     * @param name the word
     * @return a literal node builder
     */
    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /**
     * @param name the argument's name
     * @param type how the value is read
     * @param <T>  the value type
     * @return an argument node builder
     */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** @return the command tree */
    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /**
     * Runs a command line, with or without its leading slash. A line that names no complete command, or a command
     * that refuses it, is answered with a failure message to the source.
     *
     * @param source  who runs it
     * @param command the command line
     */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage()));
            if (e.getContext() != null) source.sendFailure(Component.literal(e.getContext()));
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", line, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    private static int whitelistAdd(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String name = StringArgumentType.getString(context, "player");
        if (!whiteList(context).add(name)) throw new CommandSyntaxException("Player is already whitelisted");
        context.getSource().sendSuccess(() -> Component.literal("Added " + name + " to the whitelist"), true);
        return Command.SINGLE_SUCCESS;
    }

    private static int whitelistRemove(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String name = StringArgumentType.getString(context, "player");
        if (!whiteList(context).remove(name)) throw new CommandSyntaxException("Player is not whitelisted");
        context.getSource().sendSuccess(() -> Component.literal("Removed " + name + " from the whitelist"), true);
        return Command.SINGLE_SUCCESS;
    }

    private static int whitelistList(CommandContext<CommandSourceStack> context) {
        String[] names = whiteList(context).getUserList();
        String answer = (names.length == 0) ? "There are no whitelisted players"
                : "There are " + names.length + " whitelisted player(s): " + String.join(", ", names);
        context.getSource().sendSuccess(() -> Component.literal(answer), false);
        return names.length;
    }

    private static int say(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String message = StringArgumentType.getString(context, "message");
        source.getServer().getPlayerList()
                .broadcastSystemMessage(Component.literal("[" + source.getTextName() + "] " + message), false);
        return Command.SINGLE_SUCCESS;
    }

    private static int list(CommandContext<CommandSourceStack> context) {
        MinecraftServer server = context.getSource().getServer();
        String[] names = server.getPlayerNames();
        String answer = "There are " + names.length + " of a max of " + server.getMaxPlayers() + " players online: "
                + String.join(", ", names);
        context.getSource().sendSuccess(() -> Component.literal(answer), false);
        return names.length;
    }

    private static UserWhiteList whiteList(CommandContext<CommandSourceStack> context) {
        return context.getSource().getServer().getPlayerList().getWhiteList();
    }
}
