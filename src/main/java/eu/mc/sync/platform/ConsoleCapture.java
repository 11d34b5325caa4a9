package eu.mc.sync.platform;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Catches what a console command answers.
 *
 * <p>
 * The command source is re-pointed, through its public {@code withSource} method, at a stand-in for the server's
 * {@code CommandSource}: a runtime proxy of that interface that records the text of every {@code sendSystemMessage}
 * and still passes every call on to the server, so the console shows the answers as before. All game types are looked
 * up by reflection; this package names none of them.
 *
 * <p>
 * When anything fails, {@link #source()} is the source as handed in and {@link #output()} is empty.
 */
public final class ConsoleCapture {

    private static final String WITH_SOURCE = "withSource";
    private static final String SEND_MESSAGE = "sendSystemMessage";
    private static final String TEXT_OF = "getString";

    private final Object source;
    private final List<String> lines;

    private ConsoleCapture(final Object source, final List<String> lines) {
        this.source = source;
        this.lines = lines;
    }

    /**
     * Re-points a command source at a recorder that passes everything on to the server.
     *
     * @param source the command source stack, e.g. the server's console source
     * @param server the server, which implements the command source interface the stack takes
     * @return the capture; without a recorder when the source cannot be re-pointed
     */
    public static ConsoleCapture around(final Object source, final Object server) {
        if ((source == null) || (server == null)) return new ConsoleCapture(source, null);
        try {
            Method withSource = withSource(source, server);
            if (withSource == null) return new ConsoleCapture(source, null);
            Class<?> commandSource = withSource.getParameterTypes()[0];
            List<String> lines = Collections.synchronizedList(new ArrayList<>());
            Object recorder = Proxy.newProxyInstance(commandSource.getClassLoader(), new Class<?>[] {commandSource},
                    new Recorder(server, lines));
            Object redirected = withSource.invoke(source, recorder);
            if (redirected == null) return new ConsoleCapture(source, null);
            return new ConsoleCapture(redirected, lines);
        } catch (Throwable t) {
            return new ConsoleCapture(source, null);
        }
    }

    /** @return the command source to run the command with */
    public Object source() {
        return source;
    }

    /** @return the recorded messages, one per line; empty when nothing was recorded */
    public String output() {
        if (lines == null) return "";
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    /** The source's public {@code withSource} taking one interface that the server implements, or {@code null}. */
    private static Method withSource(final Object source, final Object server) {
        for (Method candidate : source.getClass().getMethods()) {
            if (!WITH_SOURCE.equals(candidate.getName()) || (candidate.getParameterCount() != 1)) continue;
            Class<?> parameter = candidate.getParameterTypes()[0];
            if (parameter.isInterface() && parameter.isInstance(server)) return candidate;
        }
        return null;
    }

    /**
     * Answers the command source interface on behalf of the proxy.
     */
    private static final class Recorder implements InvocationHandler {

        private final Object server;
        private final List<String> lines;

        Recorder(final Object server, final List<String> lines) {
            this.server = server;
            this.lines = lines;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, args);
            }
            if (SEND_MESSAGE.equals(method.getName()) && (args != null) && (args.length == 1)) {
                record(method, args[0]);
            }
            try {
                return method.invoke(server, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        private void record(final Method send, final Object message) {
            if (message == null) return;
            try {
                // getString as declared on the message's parameter type, which is public even when the class is not
                Object text = send.getParameterTypes()[0].getMethod(TEXT_OF).invoke(message);
                if (text != null) lines.add(String.valueOf(text));
            } catch (Throwable ignored) {
                // A message that cannot be read is still passed on, just not recorded.
            }
        }

        private Object objectMethod(final Object proxy, final Method method, final Object[] args) {
            if ("equals".equals(method.getName())) return proxy == args[0];
            if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
            return "ConsoleCapture recorder for " + server;
        }
    }
}
