/* Stand-in for Minecraft's net.minecraft.server.MinecraftServer, used only to build and run MC-Sync here, not shipped. */
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The game server: its own main thread named {@code Server thread} that runs the submitted tasks in order, the player
 * list, the commands, and the console as a {@link CommandSource} (its messages are logged).
 *
 * <p>
 * The game side ({@link #start()}, {@link #stop()}, {@link #join(String)} and the {@link ServerPlayer} actions) posts
 * its NeoForge events on the main thread and returns once they are done.
 */
public class MinecraftServer implements CommandSource {

    private static final Logger LOGGER = LogManager.getLogger(MinecraftServer.class);

    /** Ends the main thread's loop. */
    private static final Runnable HALT = () -> { };

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final PlayerList playerList = new PlayerList(this, 20);
    private final Commands commands = new Commands();
    private final Thread serverThread;
    /** Guarded by {@link #tasks}: whether tasks are still taken. */
    private boolean running = true;

    /** Creates the server and starts its main thread (a daemon, so a forgotten server never holds the JVM). */
    public MinecraftServer() {
        this.serverThread = new Thread(this::runTasks, "Server thread");
        this.serverThread.setDaemon(true);
        this.serverThread.start();
    }

    /** Posts {@link ServerStartedEvent} on the main thread; returns when it is done. */
    public void start() {
        executeBlocking(() -> {
            LOGGER.info("Done! For help, type \"help\"");
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
        });
    }

    /** Posts {@link ServerStoppingEvent} on the main thread, returns when it is done and the main thread ended. */
    public void stop() {
        if (!isRunning()) return;
        executeBlocking(() -> {
            LOGGER.info("Stopping server");
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        });
        synchronized (tasks) {
            tasks.add(HALT);
        }
        if (Thread.currentThread() == serverThread) return;
        try {
            serverThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A player joins: added to the player list, then {@link PlayerEvent.PlayerLoggedInEvent} is posted on the main
     * thread; returns when it is done.
     *
     * @param name the player's name
     * @return the player
     */
    public ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(this, name);
        executeBlocking(() -> {
            playerList.placeNewPlayer(player);
            LOGGER.info("{} joined the game", name);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        });
        return player;
    }

    /**
     * Hands a task to the main thread, which runs it after the tasks before it. A task handed in after the server
     * stopped is dropped.
     *
     * @param task the task
     */
    public void execute(Runnable task) {
        synchronized (tasks) {
            if (running) {
                tasks.add(task);
                return;
            }
        }
        LOGGER.warn("Dropped a task handed to the stopped server");
    }

    /**
     * Runs a task on the main thread and waits for it; on the main thread itself it runs at once. An exception of the
     * task is thrown here.
     *
     * @param task the task
     * @throws IllegalStateException when the server stopped before the task ran
     */
    public void executeBlocking(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
            return;
        }
        FutureTask<Void> future = new FutureTask<>(task, null);
        synchronized (tasks) {
            if (!running) throw new IllegalStateException("The server has stopped");
            tasks.add(future);
        }
        try {
            future.get();
        } catch (CancellationException e) {
            throw new IllegalStateException("The server stopped before the task ran");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the server", e);
        }
    }

    private void runTasks() {
        while (true) {
            Runnable task;
            try {
                task = tasks.take();
            } catch (InterruptedException e) {
                continue;
            }
            if (task == HALT) break;
            try {
                task.run();
            } catch (Throwable t) {
                LOGGER.error("Error executing task on Server", t);
            }
        }
        List<Runnable> left = new ArrayList<>();
        synchronized (tasks) {
            running = false;
            tasks.drainTo(left);
        }
        for (Runnable task : left) {
            if (task instanceof Future) ((Future<?>) task).cancel(false);
        }
        LOGGER.info("Server thread ended");
    }

    /** @return whether the main thread still takes tasks */
    public boolean isRunning() {
        synchronized (tasks) {
            return running;
        }
    }

    /** @return the player list */
    public PlayerList getPlayerList() {
        return playerList;
    }

    /** @return the names of the players online */
    public String[] getPlayerNames() {
        return playerList.getPlayerNamesArray();
    }

    /** @return the message of the day */
    public String getMotd() {
        return "A Minecraft Server";
    }

    /** @return the Minecraft version */
    public String getServerVersion() {
        return "1.21.1";
    }

    /** @return how many players are online */
    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    /** @return how many players may be online */
    public int getMaxPlayers() {
        return playerList.getMaxPlayers();
    }

    /** @return the commands */
    public Commands getCommands() {
        return commands;
    }

    /** @return a command source stack acting as the console, named {@code Server}, answering to this server */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, "Server", this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }
}
