package eu.mc.sync.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** For the tests: a platform that keeps what it logs; the tests override what they need besides. */
public class TestPlatform implements PlatformAdapter {

    /** Every info and severe line, in order. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    @Override
    public String getApiToken() {
        // Equals ModHarness.TOKEN, which the API accepts.
        return "test-token";
    }

    @Override
    public void logInfo(String message) {
        log.add(message);
    }

    @Override
    public void logSevere(String message) {
        log.add(message);
    }

    /**
     * Broadcasts are dropped here; subclasses override it to see them.
     */
    @Override
    public void broadcast(String message) {
    }

    @Override
    public boolean getDevMode() {
        return false;
    }
}
