package eu.mc.sync.neoforge;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.types.InheritanceNode;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Game and server events reach the API as interactions, also when the API is away for a while. */
class EventsTest {

    private static ModHarness mc;
    /** The rank listener MC-Sync subscribed on the test's LuckPerms. */
    private static Consumer<Object> rankListener;

    @BeforeAll
    static void start() throws Exception {
        // register is reached by reflection and made accessible; it installs the proxy as the
        // LuckPerms instance.
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        // Every EventBus call is taken as a subscribe. args[1] is the handler in the two-argument
        // subscribe(eventClass, handler), and the mod gets null back.
        EventBus events = proxy(EventBus.class, Map.of(), (method, args) -> {
            rankListener = cast(args[1]);
            return null;
        });
        // Must come before ModHarness.start, since the mod subscribes while it loads.
        register.invoke(null, proxy(LuckPerms.class, Map.of("getEventBus", events), null));
        mc = ModHarness.start();
    }

    @AfterAll
    static void stop() {
        mc.close();
    }

    @Test
    void gameEventsReachTheApi() throws Exception {
        ServerPlayer steve = mc.server.join("Steve");
        steve.chat("hello there");
        steve.die("fell from a high place");
        steve.award("minecraft:recipes/misc/stick");
        steve.award("minecraft:story/mine_stone");
        // Console lines and flow commands are fed straight to the common logic, not raised by the
        // server.
        mc.common().onConsoleLine("WARN", "Can't keep up!");
        mc.common().onFlowCommand("Steve", "warp", "home");
        steve.leave();

        // Awaiting the last event, leave, gives the earlier ones time to arrive, since the checks
        // below read the list without waiting.
        assertEquals("Server", mc.api.awaitInteraction("server_start", 10_000).get("username").getAsString());
        assertNotNull(mc.api.awaitInteraction("leave", 10_000));
        assertInteraction("join", "Steve", "joined the server");
        assertInteraction("message", "Steve", "hello there");
        assertInteraction("death", "Steve", "Steve fell from a high place");
        assertInteraction("advancement", "Steve", "advancements.story.mine_stone.title");
        assertInteraction("console", "WARN", "Can't keep up!");
        JsonObject flow = assertInteraction("flow_command", "Steve", "home");
        assertEquals("warp", flow.getAsJsonObject("meta").get("command").getAsString());
        assertEquals("home", flow.getAsJsonObject("meta").get("args").getAsString());
        // The stick recipe award must not count; only mine_stone does.
        assertEquals(1, mc.api.interactions().stream().filter(i -> is(i, "advancement")).count(),
                "recipe unlocks are never sent");
        assertFalse(mc.api.awaitInteraction("join", 0).get("timestamp").getAsString().isEmpty());
    }

    @Test
    void aRankChangeIsReportedOnce() throws Exception {
        assertNotNull(rankListener, "MC-Sync subscribed on LuckPerms");
        // The same groups in another order make one report; its message is "default,vip" either
        // way.
        rankListener.accept(recalculated("Alex", "default", "VIP"));
        rankListener.accept(recalculated("Alex", "VIP", "default"));
        assertEquals("default,vip", mc.api.awaitInteraction("rank_changed", 10_000).get("message").getAsString());
        rankListener.accept(recalculated("Alex", "admin"));
        assertTrue(ModHarness.await(() -> mc.api.interactions().stream().filter(i -> is(i, "rank_changed")).count() == 2));
        // Four seconds for a late duplicate to show up before counting.
        Thread.sleep(4_000);
        List<JsonObject> ranks = mc.api.interactions().stream().filter(i -> is(i, "rank_changed")).toList();
        assertEquals(2, ranks.size(), "an unchanged group list is not sent twice");
        assertEquals("admin", ranks.get(1).get("message").getAsString());
    }

    @Test
    void aBatchIsRetriedWholeUntilTheApiTakesItAndGivenUpAfterMaxAttempts() throws Exception {
        // The next two posts to /messages get 503, so the third attempt delivers.
        mc.api.failNext("/messages", 2, 503);
        int before = mc.api.batchIds().size();
        mc.server.join("Retry");
        assertTrue(ModHarness.await(() -> mc.api.interactions().stream()
                .anyMatch(i -> is(i, "join") && "Retry".equals(i.get("username").getAsString()))));
        // Only the attempts from here on; batchIds records refused posts too.
        List<String> ids = mc.api.batchIds().subList(before, mc.api.batchIds().size());
        assertEquals(3, ids.size(), "two refusals, then delivered: " + ids);
        // Every retry resends the same batch id.
        assertEquals(1, ids.stream().distinct().count(), "the same batch every time");

        // Five refusals use up every attempt, so the event is dropped.
        mc.api.failNext("/messages", 5, 500);
        mc.server.join("Lost");
        // Polls once a second for up to 70 seconds, longer than await's thirty, while all five
        // attempts run out.
        for (int second = 0; second < 70 && mc.log.stream().noneMatch(line -> line.contains("gave up")); second++) {
            Thread.sleep(1_000);
        }
        assertTrue(mc.log.contains("ERROR MC-Sync: gave up on 1 events after 5 attempts."), String.join("\n", mc.log));
        assertTrue(mc.api.interactions().stream().noneMatch(i -> "Lost".equals(i.get("username").getAsString())));
    }

    private static JsonObject assertInteraction(String type, String username, String message) {
        JsonObject interaction = mc.api.interactions().stream()
                .filter(i -> is(i, type) && username.equals(i.get("username").getAsString()))
                .findFirst().orElse(null);
        assertNotNull(interaction, type + " of " + username + " in " + mc.api.interactions());
        assertEquals(message, interaction.get("message").getAsString());
        return interaction;
    }

    private static boolean is(JsonObject interaction, String type) {
        return type.equals(interaction.get("interactionType").getAsString());
    }

    /**
     * A recalculation event for the user, with one inheritance node per group, in the given order.
     */
    private static Object recalculated(String name, String... groups) {
        List<InheritanceNode> nodes = java.util.Arrays.stream(groups)
                .map(group -> proxy(InheritanceNode.class, Map.of("getGroupName", group), null)).toList();
        User user = proxy(User.class, Map.of("getUsername", name, "getNodes", nodes), null);
        return proxy(UserDataRecalculateEvent.class, Map.of("getUser", user), null);
    }

    /** A LuckPerms object answering by method name; anything else is asked of the fallback, or null. */
    private static <T> T proxy(Class<T> type, Map<String, Object> answers,
                               java.util.function.BiFunction<Method, Object[], Object> fallback) {
        // A method with neither an answer nor a fallback returns null; with a primitive return
        // type, the proxy call then throws NullPointerException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) ->
                answers.containsKey(method.getName()) ? answers.get(method.getName())
                        : fallback == null ? null : fallback.apply(method, args)));
    }

    @SuppressWarnings("unchecked")
    private static Consumer<Object> cast(Object listener) {
        return (Consumer<Object>) listener;
    }
}
