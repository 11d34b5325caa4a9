package eu.mc.sync.neoforge;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * The NeoForge entry point of MC-Sync.
 *
 * <p>
 * NeoForge constructs this class once when it loads the mod. It creates the {@link NeoForgePlatformAdapter} and the
 * shared {@link McSyncCommon}, listens on {@link NeoForge#EVENT_BUS} for the server lifecycle and the player events,
 * and hands each on to {@link McSyncCommon} as a platform-neutral event.
 */
@Mod(McSyncNeoForge.MOD_ID)
public class McSyncNeoForge {

    /** The mod id, as in {@code META-INF/neoforge.mods.toml}. */
    public static final String MOD_ID = "mcsync";

    final NeoForgePlatformAdapter adapter;
    final McSyncCommon common;

    /** Creates the adapter and the common logic and registers the event listeners. */
    public McSyncNeoForge() {
        this.adapter = new NeoForgePlatformAdapter();
        this.common = new McSyncCommon(adapter);
        NeoForge.EVENT_BUS.register(this);
    }

    /**
     * Hands the started server to the adapter, then starts the common logic.
     *
     * @param event the server start
     */
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        adapter.setServer(event.getServer());
        common.init();
    }

    /**
     * Stops the common logic, then forgets the server.
     *
     * @param event the server stop
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        common.shutdown();
        adapter.setServer(null);
    }

    /**
     * Routes a player join.
     *
     * @param event the join
     */
    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        common.onJoin(new PlayerJoinEvent(nameOf(event.getEntity())));
    }

    /**
     * Routes a player quit.
     *
     * @param event the quit
     */
    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        common.onQuit(new PlayerQuitEvent(nameOf(event.getEntity())));
    }

    /**
     * Routes the death of a player; other deaths are ignored.
     *
     * @param event the death
     */
    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        String deathMessage = event.getSource().getLocalizedDeathMessage(player).getString();
        common.onDeath(new PlayerDeathEvent(nameOf(player), deathMessage));
    }

    /**
     * Routes a chat line.
     *
     * @param event the chat line
     */
    @SubscribeEvent
    public void onServerChat(ServerChatEvent event) {
        common.onChat(new ChatEvent(nameOf(event.getPlayer()), event.getRawText()));
    }

    /**
     * Routes an earned advancement.
     *
     * @param event the advancement
     */
    @SubscribeEvent
    public void onAdvancementEarn(AdvancementEvent.AdvancementEarnEvent event) {
        common.onAdvancement(new PlayerAdvancementDoneEvent(nameOf(event.getEntity()),
                event.getAdvancement().id().toString()));
    }

    private static String nameOf(Player player) {
        return player.getName().getString();
    }
}
