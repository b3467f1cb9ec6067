/*
 * Starts and stops a userspace TUN-to-SOCKS forwarder whose library is found only at run time by
 * reflection, so a missing library becomes a failed Result instead of a crash. start tears down
 * any running tunnel, checks its arguments, invokes the static four-argument connect method and
 * keeps the returned object. stop calls that object's zero-argument disconnect. Both record a
 * status line in lastStatus, which statusText returns.
 */
package ru.talvatia.client;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Optional bridge for TUN -> SOCKS userspace forwarding.
 *
 * The cymetix library is looked up at runtime through reflection, using the API:
 *   cymetix.Cymetix.ConnectSocksTunnel(int tunFD, String socksHost, int socksPort, boolean dnsFallback)
 *   and Disconnect() on the returned tunnel.
 *
 * If the library is absent, start() reports a failure status instead of throwing.
 */
public final class FarikCymeTixBridge {
    private static final String TAG = "FarikTun2SocksBridge";

    /**
     * Handle returned by the connect call, non-null only while a tunnel is running; start and stop
     * change it under the instance lock.
     */
    private Object tunnel;
    private String lastStatus = "cymetix ещё не запускался.";

    /**
     * Catches Throwable so that linkage errors raised while loading the class also read as
     * unavailable.
     */
    public boolean available() {
        try {
            resolveClass();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public String statusText() {
        return lastStatus;
    }

    /**
     * Calling stop first makes a repeated start replace the old tunnel. A blank host defaults to
     * loopback, while a negative fd or a port outside 1..65535 fails before the library is
     * touched.
     */
    public synchronized Result start(int tunFd, String socksHost, int socksPort) {
        stop();
        if (tunFd < 0) return Result.fail("TUN fd некорректный.");
        if (socksHost == null || socksHost.trim().isEmpty()) socksHost = "127.0.0.1";
        if (socksPort <= 0 || socksPort > 65535) return Result.fail("SOCKS port некорректный.");
        try {
            Class<?> cls = resolveClass();
            // Matching is by name and parameter count only, so a signature with other parameter
            // types fails at invoke with an exception that is caught below. The null target means
            // a static call, and true requests DNS fallback.
            Method connect = findMethod(cls, "ConnectSocksTunnel", 4);
            if (connect == null) {
                throw new NoSuchMethodException(cls.getName() + ".ConnectSocksTunnel");
            }
            connect.setAccessible(true);
            Object instance = connect.invoke(null, tunFd, socksHost.trim(), socksPort, true);
            if (instance == null) {
                throw new IllegalStateException("ConnectSocksTunnel returned null");
            }
            tunnel = instance;
            lastStatus = "cymetix запущен: TUN -> SOCKS " + socksHost.trim() + ":" + socksPort + ", DNS fallback";
            Log.i(TAG, lastStatus);
            return Result.ok(lastStatus);
        } catch (Throwable t) {
            tunnel = null;
            lastStatus = "cymetix не запустился: " + safeMessage(t);
            Log.w(TAG, lastStatus, t);
            return Result.fail(lastStatus);
        }
    }

    /**
     * The handle is cleared before disconnecting, so the bridge counts as stopped even if
     * Disconnect throws. A tunnel object with no Disconnect method still reports success.
     */
    public synchronized Result stop() {
        Object current = tunnel;
        tunnel = null;
        if (current == null) {
            lastStatus = "cymetix не активен.";
            return Result.ok(lastStatus);
        }
        try {
            Method disconnect = findMethod(current.getClass(), "Disconnect", 0);
            if (disconnect != null) {
                disconnect.setAccessible(true);
                disconnect.invoke(current);
            }
            lastStatus = "cymetix остановлен.";
            Log.i(TAG, lastStatus);
            return Result.ok(lastStatus);
        } catch (Throwable t) {
            lastStatus = "Не удалось остановить cymetix: " + safeMessage(t);
            Log.w(TAG, lastStatus, t);
            return Result.fail(lastStatus);
        }
    }

    /**
     * Tries each name in order and returns the first class that loads; if none loads, the last
     * ClassNotFoundException is rethrown.
     */
    private static Class<?> resolveClass() throws ClassNotFoundException {
        String[] names = new String[]{
                "cymetix.Cymetix",
                "org.outline.cymetix.Cymetix"
        };
        ClassNotFoundException last = null;
        for (String name : names) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                last = e;
            }
        }
        throw last == null ? new ClassNotFoundException("cymetix.Cymetix") : last;
    }

    // Matches the exact name or the same name with a lower-case first letter.
    private static Method findMethod(Class<?> cls, String name, int arity) {
        for (Method m : cls.getMethods()) {
            String methodName = m.getName();
            if (!methodName.equals(name)
                    && !methodName.equals(Character.toLowerCase(name.charAt(0)) + name.substring(1))) continue;
            if (m.getParameterTypes().length == arity) return m;
        }
        return null;
    }

    /**
     * Uses the innermost cause, or its toString when the message is blank, flattened to one line.
     * For example, an InvocationTargetException wrapping an error with the message 'bad fd' yields
     * 'bad fd'.
     */
    private static String safeMessage(Throwable t) {
        Throwable root = unwrap(t);
        String msg = root.getMessage();
        if (msg == null || msg.trim().isEmpty()) msg = root.toString();
        return msg.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * Takes at most eight steps and prefers an InvocationTargetException's target over the cause;
     * the cap and the self-cause check stop cyclic chains.
     */
    private static Throwable unwrap(Throwable t) {
        Throwable cur = t;
        for (int i = 0; i < 8 && cur != null; i++) {
            if (cur instanceof InvocationTargetException && ((InvocationTargetException) cur).getTargetException() != null) {
                cur = ((InvocationTargetException) cur).getTargetException();
            } else if (cur.getCause() != null && cur.getCause() != cur) {
                cur = cur.getCause();
            } else {
                break;
            }
        }
        return cur == null ? t : cur;
    }

    /**
     * started is true for every ok Result, including a successful stop; message is never null.
     */
    public static final class Result {
        public final boolean started;
        public final String message;

        private Result(boolean started, String message) {
            this.started = started;
            this.message = message == null ? "" : message;
        }

        public static Result ok(String message) { return new Result(true, message); }
        public static Result fail(String message) { return new Result(false, message); }
    }
}
