package eu.mc.sync.logic.services.flowcommand;

import eu.mc.sync.platform.TestPlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Flow commands reach the platform cleaned, and only when the list changed. */
class FlowCommandServiceTest {

    @Test
    void aChangedListIsRegisteredAndAnUnchangedOneIsNot() {
        List<List<String>> registered = new ArrayList<>();
        FlowCommandService service = new FlowCommandService(new TestPlatform() {
            @Override
            public boolean registerFlowCommands(List<String> names) {
                registered.add(names);
                return true;
            }
        }, () -> null);

        service.apply(FlowCommandService.clean(Arrays.asList(" Warp ", "warp", "home", "bad name", null, "x;y")));
        service.apply(FlowCommandService.clean(Arrays.asList("warp", "home")));
        assertEquals(List.of(List.of("warp", "home")), registered);
        service.apply(FlowCommandService.clean(Arrays.asList("home")));
        assertEquals(List.of(List.of("warp", "home"), List.of("home")), registered);
    }

    @Test
    void aListThePlatformRejectedIsRegisteredAgainOnTheNextRefresh() {
        List<List<String>> tried = new ArrayList<>();
        FlowCommandService service = new FlowCommandService(new TestPlatform() {
            @Override
            public boolean registerFlowCommands(List<String> names) {
                tried.add(names);
                return tried.size() > 1;
            }
        }, () -> null);

        service.apply(List.of("warp"));
        service.apply(List.of("warp"));
        assertEquals(List.of(List.of("warp"), List.of("warp")), tried);
        assertEquals(List.of("warp"), service.current());
    }
}
