/* Stand-in for Minecraft's net.minecraft.server.players.PlayerList, used only to build and run MC-Sync here, not shipped. */
package net.minecraft.server.players;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The players online, the whitelist, and what was broadcast to everyone.
 */
public class PlayerList {

    /** The whitelist's file, in the working directory. */
    public static final File WHITELIST_FILE = new File("whitelist.json");

    private final MinecraftServer server;
    private final int maxPlayers;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    private final UserWhiteList whiteList = new UserWhiteList(WHITELIST_FILE);

    /**
     * @param server     the server
     * @param maxPlayers how many players may be online
     */
    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    /** @param player a player who joined */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
    }

    /** @param player a player who left */
    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    /** @return the players online */
    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    /** @return the names of the players online */
    public String[] getPlayerNamesArray() {
        List<String> names = new ArrayList<>();
        for (ServerPlayer player : players) {
            names.add(player.getName().getString());
        }
        return names.toArray(new String[0]);
    }

    /** @return how many players are online */
    public int getPlayerCount() {
        return players.size();
    }

    /** @return how many players may be online */
    public int getMaxPlayers() {
        return maxPlayers;
    }

    /** @return the whitelist */
    public UserWhiteList getWhiteList() {
        return whiteList;
    }

    /**
     * Shows a message to every player; it is kept (see {@link #broadcasts()}) and logged by the server.
     *
     * @param message the message
     * @param overlay whether it shows above the hotbar instead of in chat
     */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        broadcasts.add(message.getString());
        server.sendSystemMessage(message);
    }

    /** @return the text of everything broadcast so far, oldest first */
    public List<String> broadcasts() {
        return new ArrayList<>(broadcasts);
    }
}
