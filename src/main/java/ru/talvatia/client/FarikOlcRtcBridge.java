/*
 * Starts and stops a tunnel runtime that is found by reflection among several candidate classes,
 * then proves it works by opening a SOCKS5 CONNECT through the local proxy the runtime listens on.
 * start parses a sectioned text profile into OlcProfile and validates it. It then pushes optional
 * settings, installs log and socket-protect proxies, starts the runtime with a fallback signature,
 * waits for readiness and runs the SOCKS check. Only after all of that does it record the running
 * flag and the SOCKS host, port and DNS host that the getters return. Every public method is
 * synchronized on the class and shares the static state, and a failed start after the module loads
 * stops the runtime and resets that state to defaults.
 */
package ru.talvatia.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Reflection bridge to the embedded OlcRTC gomobile module.
 *
 * If the module is present, this class calls its API by reflection; otherwise it
 * reports a status instead of crashing the VPN start path.
 */
public final class FarikOlcRtcBridge {
    private static final String TAG = "FarikOlcRtcBridge";
    /**
     * Tried in this order by resolveMobileClass; the first name that loads is used for every later
     * call.
     */
    private static final String[] MOBILE_CLASS_NAMES = new String[] {
            "mobile.Mobile",
            "olcrtc.Mobile",
            "org.openlibrecommunity.olcrtc.mobile.Mobile"
    };

    private static final String DEFAULT_PROVIDER = "jitsi";
    private static final String DEFAULT_TRANSPORT = "datachannel";
    /**
     * Host-and-port form handed to the module; DEFAULT_DNS_HOST below is the host-only form that
     * dnsHost() falls back to.
     */
    private static final String DEFAULT_DNS = "8.8.8.8:53";
    private static final String DEFAULT_DNS_HOST = "8.8.8.8";
    private static final String DEFAULT_SOCKS_HOST = "127.0.0.1";
    private static final int DEFAULT_SOCKS_PORT = 8808;
    private static final int DEFAULT_VP8_FPS = 30;
    private static final int DEFAULT_VP8_BATCH_SIZE = 64;
    private static final String PREFS = "farik_vpn_prefs";
    /**
     * Joined with the sanitized resource id, so each selected resource keeps its own persisted
     * client id.
     */
    private static final String KEY_CLIENT_ID_PREFIX = "olcrtc_client_id_";

    /**
     * Set true only at the end of a fully successful start, after the SOCKS check has passed.
     */
    private static boolean running;
    private static String lastStatus = "Обход БС ещё не запускался.";
    /**
     * These three reflect the last successful start; stop and a failed start put the defaults
     * back, but a missing module in start leaves them as they were.
     */
    private static int currentSocksPort = DEFAULT_SOCKS_PORT;
    private static String currentSocksHost = DEFAULT_SOCKS_HOST;
    private static String currentDnsHost = DEFAULT_DNS_HOST;
    /**
     * Read by the Protect proxy handler on every call, so a service set or cleared later applies
     * to later protect requests.
     */
    private static VpnService socketProtectorService;

    private FarikOlcRtcBridge() {}

    /**
     * Outcome of start or stop; message is never null because the constructor turns null into an
     * empty string.
     */
    public static final class Result {
        public final boolean started;
        public final String message;

        private Result(boolean started, String message) {
            this.started = started;
            this.message = message == null ? "" : message;
        }

        public static Result ok(String message) {
            return new Result(true, message);
        }

        public static Result fail(String message) {
            return new Result(false, message);
        }
    }

    /**
     * Catches Throwable, so class-loading errors other than ClassNotFoundException also report the
     * module as unavailable.
     */
    public static synchronized boolean available() {
        try {
            resolveMobileClass();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    public static synchronized String statusText() {
        return lastStatus;
    }

    public static synchronized int socksPort() {
        return currentSocksPort;
    }

    public static synchronized String socksHost() {
        return currentSocksHost;
    }

    public static synchronized String dnsHost() {
        return currentDnsHost;
    }

    /**
     * Installs the protector right away so a module that is already loaded gets it before start;
     * start installs it once more before starting.
     */
    public static synchronized void setVpnServiceForSocketProtection(VpnService service) {
        socketProtectorService = service;
        try {
            installSocketProtectorIfAvailable(resolveMobileClass());
        } catch (Throwable ignored) {
            // The mobile module may be absent.
        }
    }

    /**
     * Clears only when the same instance is passed, so an older service shutting down cannot drop
     * a newer one that registered since.
     */
    public static synchronized void clearVpnServiceForSocketProtection(VpnService service) {
        if (socketProtectorService == service) {
            socketProtectorService = null;
        }
    }

    /**
     * Null context and blank profile are rejected before the module is touched, so status and
     * running state stay unchanged in those cases.
     */
    public static synchronized Result start(Context context, String rawProfile, String selectedResourceId) {
        if (context == null) {
            return Result.fail("Нет Android context для запуска Обход БС.");
        }
        if (rawProfile == null || rawProfile.trim().isEmpty()) {
            return Result.fail("Обход БС профиль пустой.");
        }

        try {
            // parse skips malformed lines instead of throwing; validate throws
            // IllegalArgumentException, which the generic catch reports as the failure message.
            OlcProfile profile = OlcProfile.parse(rawProfile);
            profile.validate();

            Class<?> mobile = resolveMobileClass();

            // Optional API functions; helper calls no-op when a function is absent.
            invokeOptional(mobile, "SetProviders");
            // Each optional setter is looked up by name and argument shape, and any failure is
            // swallowed by invokeOptional.
            invokeOptional(mobile, "SetDebug", Boolean.FALSE);
            invokeOptional(mobile, "SetDNS", profile.dns);
            invokeOptional(mobile, "SetTransport", profile.transport);
            invokeOptional(mobile, "SetSocksListenHost", profile.socksHost);
            invokeOptional(mobile, "SetVP8Options", profile.vp8Fps, profile.vp8BatchSize);
            // Fixed values passed as Integer; convertArgs turns them into int or long, whichever
            // the module's parameters declare.
            invokeOptional(mobile,
                    "SetLivenessOptions",
                    10_000,
                    5_000,
                    3);
            // Installed before the runtime starts so the module has the protector and log writer
            // from the first socket onward.
            installSocketProtectorIfAvailable(mobile);
            installLogWriterIfAvailable(mobile);

            // The module may report an error by returning it instead of throwing; a returned
            // Throwable is rethrown here, and any other return value counts as success.
            Object err = invokeStart(mobile, profile, clientId(context, selectedResourceId));

            if (err instanceof Throwable) {
                throw (Throwable) err;
            }

            // Same convention for the readiness wait: a returned Throwable is a failure and goes
            // to the generic catch, which stops the runtime.
            Object waitErr = invokeRequired(mobile, "WaitReady", 90_000);
            if (waitErr instanceof Throwable) {
                throw (Throwable) waitErr;
            }

            // End-to-end check through the proxy the runtime just opened, to a fixed public host
            // on port 443, with 45000 ms used for both the connect and the read timeouts.
            verifySocksConnect(profile.socksHost, profile.socksPort, profile.socksUser, profile.socksPass, "api.ipify.org", 443, 45_000);

            // State is updated only here, so the getters never show settings from a start that did
            // not pass every step.
            running = true;
            currentSocksHost = profile.socksHost;
            currentSocksPort = profile.socksPort;
            currentDnsHost = profile.dnsHost();
            lastStatus = "Обход БС готов. SOCKS " + profile.socksHost + ":" + profile.socksPort + ", DNS " + currentDnsHost + ", TCP check ok.";
            Log.i(TAG, lastStatus);
            return Result.ok(lastStatus);
        } catch (ClassNotFoundException missing) {
            running = false;
            lastStatus = "Модуль Обход БС не встроен в APK. Обновите приложение до сборки с поддержкой обхода БС.";
            Log.w(TAG, lastStatus, missing);
            return Result.fail(lastStatus);
        } catch (Throwable t) {
            stopRuntimeQuietly();
            running = false;
            currentSocksHost = DEFAULT_SOCKS_HOST;
            currentSocksPort = DEFAULT_SOCKS_PORT;
            currentDnsHost = DEFAULT_DNS_HOST;
            lastStatus = "Обход БС не запустился: " + safeMessage(t);
            Log.w(TAG, lastStatus, t);
            return Result.fail(lastStatus);
        }
    }

    /**
     * A missing module counts as a successful stop, since nothing can be running; Stop failures
     * inside the module are swallowed by invokeOptional.
     */
    public static synchronized Result stop() {
        try {
            Class<?> mobile = resolveMobileClass();
            invokeOptional(mobile, "Stop");
            running = false;
            currentSocksHost = DEFAULT_SOCKS_HOST;
            currentSocksPort = DEFAULT_SOCKS_PORT;
            currentDnsHost = DEFAULT_DNS_HOST;
            lastStatus = "Обход БС остановлен.";
            Log.i(TAG, lastStatus);
            return Result.ok(lastStatus);
        } catch (ClassNotFoundException missing) {
            running = false;
            lastStatus = "Модуль Обход БС не встроен в APK.";
            return Result.ok(lastStatus);
        } catch (Throwable t) {
            running = false;
            lastStatus = "Не удалось остановить Обход БС: " + safeMessage(t);
            Log.w(TAG, lastStatus, t);
            return Result.fail(lastStatus);
        }
    }

    /**
     * Rethrows the last ClassNotFoundException from the loop; a new exception is created only if
     * the name list were empty.
     */
    private static Class<?> resolveMobileClass() throws ClassNotFoundException {
        ClassNotFoundException last = null;
        for (String name : MOBILE_CLASS_NAMES) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                last = e;
            }
        }
        throw last == null ? new ClassNotFoundException("mobile.Mobile") : last;
    }

    /**
     * Tries the signature that takes a transport first, then the older one without it. A module
     * error from the first call also leads to the second attempt. If both fail, the second failure
     * is thrown with the first one attached as suppressed. A returned error object from the first
     * call is passed back without any fallback.
     */
    private static Object invokeStart(Class<?> mobile, OlcProfile p, String clientId) throws Throwable {
        Throwable firstFailure = null;
        try {
            return invokeRequired(mobile,
                    "StartWithTransport",
                    p.provider,
                    p.transport,
                    p.roomId,
                    clientId,
                    p.keyHex,
                    p.socksPort,
                    p.socksUser,
                    p.socksPass);
        } catch (Throwable e) {
            firstFailure = e;
        }
        try {
            return invokeRequired(mobile,
                    "Start",
                    p.provider,
                    p.roomId,
                    clientId,
                    p.keyHex,
                    p.socksPort,
                    p.socksUser,
                    p.socksPass);
        } catch (Throwable fallbackFailure) {
            fallbackFailure.addSuppressed(firstFailure);
            throw fallbackFailure;
        }
    }

    /**
     * Swallows everything, including a missing method and errors raised by the module itself.
     */
    private static void invokeOptional(Class<?> mobile, String name, Object... args) {
        try {
            invokeRequired(mobile, name, args);
        } catch (Throwable ignored) {
            // Optional call; failures are ignored.
        }
    }

    /**
     * Calls the method with a null receiver, so only static methods can succeed. The
     * InvocationTargetException is unwrapped so callers and safeMessage see the module's own
     * exception.
     */
    private static Object invokeRequired(Class<?> mobile, String name, Object... args) throws Throwable {
        Method method = findMethod(mobile, name, args);
        if (method == null) {
            throw new NoSuchMethodException(mobile.getName() + "." + name);
        }
        method.setAccessible(true);
        try {
            return method.invoke(null, convertArgs(method.getParameterTypes(), args));
        } catch (InvocationTargetException e) {
            Throwable target = e.getTargetException();
            throw target != null ? target : e;
        }
    }

    /**
     * Scans public methods, inherited ones included, and returns the first that matches by name,
     * exact arity and argument types. When several overloads fit, the choice depends on the order
     * getMethods yields them.
     */
    private static Method findMethod(Class<?> mobile, String name, Object[] args) {
        for (Method method : mobile.getMethods()) {
            if (!methodNameMatches(method.getName(), name)) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != (args == null ? 0 : args.length)) continue;
            if (canAccept(params, args)) return method;
        }
        return null;
    }

    /**
     * Accepts the exact name or the same name with a lowercase first letter, so "WaitReady" also
     * matches "waitReady"; the reverse is never tried.
     */
    private static boolean methodNameMatches(String actual, String expected) {
        if (actual == null || expected == null) return false;
        if (actual.equals(expected)) return true;
        if (expected.length() > 0) {
            String lowerStart = Character.toLowerCase(expected.charAt(0)) + expected.substring(1);
            return actual.equals(lowerStart);
        }
        return false;
    }

    /**
     * A null argument is accepted for any parameter. Numbers fit int, long and any boxed Number
     * parameter, and Booleans fit boolean and Boolean. Any other primitive parameter type, such as
     * double, rejects the method.
     */
    private static boolean canAccept(Class<?>[] params, Object[] args) {
        if (params == null) return args == null || args.length == 0;
        for (int i = 0; i < params.length; i++) {
            Object arg = args[i];
            Class<?> param = params[i];
            if (arg == null) continue;
            if (param.isPrimitive()) {
                if (param == int.class && arg instanceof Number) continue;
                if (param == long.class && arg instanceof Number) continue;
                if (param == boolean.class && arg instanceof Boolean) continue;
                return false;
            }
            // Lets an Integer argument match a Long or other boxed Number parameter; convertArgs
            // then produces the exact type for int and long.
            if (Number.class.isAssignableFrom(param) && arg instanceof Number) continue;
            if (Boolean.class.equals(param) && arg instanceof Boolean) continue;
            if (!param.isAssignableFrom(arg.getClass())) return false;
        }
        return true;
    }

    /**
     * Builds a new array and changes Number arguments to the parameter's int or long type, leaving
     * other values as they are. For example, Integer 10000 aimed at a long parameter becomes
     * 10000L.
     */
    private static Object[] convertArgs(Class<?>[] params, Object[] args) {
        Object[] copy = new Object[args == null ? 0 : args.length];
        for (int i = 0; i < copy.length; i++) {
            Object arg = args[i];
            Class<?> param = params[i];
            if (arg instanceof Number) {
                Number n = (Number) arg;
                if (param == int.class || Integer.class.equals(param)) copy[i] = n.intValue();
                else if (param == long.class || Long.class.equals(param)) copy[i] = n.longValue();
                else copy[i] = arg;
            } else {
                copy[i] = arg;
            }
        }
        return copy;
    }

    /**
     * Looks for a LogWriter interface in the same package as the module class, using the package
     * "mobile" when getPackage returns null. The dynamic proxy logs the first argument of WriteLog
     * and returns null for any other interface method.
     */
    private static void installLogWriterIfAvailable(Class<?> mobile) {
        try {
            String pkg = mobile.getPackage() == null ? "mobile" : mobile.getPackage().getName();
            Class<?> logWriterClass = Class.forName(pkg + ".LogWriter");
            InvocationHandler handler = (proxy, method, args) -> {
                // Object methods are answered separately so toString, hashCode and equals on the
                // proxy never reach the interface branch.
                if (method.getDeclaringClass() == Object.class) return handleProxyObjectMethod(proxy, method, args);
                if (methodNameMatches(method.getName(), "WriteLog") && args != null && args.length > 0) {
                    Log.i(TAG, String.valueOf(args[0]));
                }
                return null;
            };
            Object writer = Proxy.newProxyInstance(
                    logWriterClass.getClassLoader(),
                    new Class<?>[]{logWriterClass},
                    handler);
            invokeOptional(mobile, "SetLogWriter", writer);
        } catch (Throwable ignored) {
            // Logging is useful but not required.
        }
    }

    /**
     * The proxy answers Protect(fd) by asking the registered VpnService to protect that
     * descriptor. It answers true without calling protect when no service is registered or fd is
     * not positive. For example, fd 42 with a service set returns service.protect(42). A
     * non-number argument becomes fd 0 and returns true.
     */
    private static void installSocketProtectorIfAvailable(Class<?> mobile) {
        try {
            String pkg = mobile.getPackage() == null ? "mobile" : mobile.getPackage().getName();
            Class<?> protectorClass = Class.forName(pkg + ".SocketProtector");
            InvocationHandler handler = (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) return handleProxyObjectMethod(proxy, method, args);
                if (methodNameMatches(method.getName(), "Protect") && args != null && args.length > 0) {
                    Object arg = args[0];
                    int fd = arg instanceof Number ? ((Number) arg).intValue() : 0;
                    VpnService service = socketProtectorService;
                    return service == null || fd <= 0 || service.protect(fd);
                }
                // Any other method on the protector interface answers false.
                return false;
            };
            Object protector = Proxy.newProxyInstance(
                    protectorClass.getClassLoader(),
                    new Class<?>[]{protectorClass},
                    handler);
            invokeOptional(mobile, "SetProtector", protector);
        } catch (Throwable ignored) {
            // Socket protection is optional.
        }
    }

    /**
     * Gives the proxies identity semantics: a proxy equals only itself, and its hash is the
     * identity hash. Any other Object method answers null.
     */
    private static Object handleProxyObjectMethod(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if ("toString".equals(name)) return "FarikOlcRtcBridgeProxy";
        if ("hashCode".equals(name)) return System.identityHashCode(proxy);
        if ("equals".equals(name)) return args != null && args.length == 1 && proxy == args[0];
        return null;
    }

    /**
     * Used only on the failure path of start; every error, including a missing module, is ignored.
     */
    private static void stopRuntimeQuietly() {
        try {
            Class<?> mobile = resolveMobileClass();
            invokeOptional(mobile, "Stop");
        } catch (Throwable ignored) {
            // Best effort cleanup only.
        }
    }

    /**
     * Runs a SOCKS5 handshake, optional username and password authentication, and a CONNECT by
     * domain name, then reads the whole reply. No data is sent to the target afterwards, and
     * try-with-resources closes the socket. A blank host falls back to the default loopback host.
     */
    private static void verifySocksConnect(String host,
                                           int port,
                                           String user,
                                           String pass,
                                           String targetHost,
                                           int targetPort,
                                           int timeoutMs) throws Exception {
        String connectHost = host == null || host.trim().isEmpty() ? DEFAULT_SOCKS_HOST : host.trim();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(connectHost, port), timeoutMs);
            // Without a read timeout a silent proxy would block start forever; with it, each read
            // fails after timeoutMs.
            socket.setSoTimeout(timeoutMs);

            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();

            // SOCKS5 greeting offering "no authentication", and "user name and password" too when
            // the profile sets a user. Any other method choice in the reply fails the check.
            boolean withPassword = user != null && !user.isEmpty();
            out.write(withPassword ? new byte[]{0x05, 0x02, 0x00, 0x02} : new byte[]{0x05, 0x01, 0x00});
            out.flush();
            // Reply is VER and METHOD. For example, 05 00 proceeds without auth, 05 02 proceeds to
            // auth only when a user was offered, and 05 FF fails.
            byte[] greeting = readFully(in, 2);
            int method = greeting[1] & 0xFF;
            if ((greeting[0] & 0xFF) != 0x05 || (method != 0x00 && !(withPassword && method == 0x02))) {
                throw new IllegalStateException("SOCKS greeting failed: " + method);
            }
            // Method 0x02 passes the check above only when withPassword is true, so user is
            // non-null here.
            if (method == 0x02) {
                // RFC 1929: VER=1, the user name and the password, each after its length byte. The
                // reply's STATUS must be 0.
                byte[] user8 = user.getBytes(StandardCharsets.UTF_8);
                byte[] pass8 = (pass == null ? "" : pass).getBytes(StandardCharsets.UTF_8);
                // For example, user "ab" and pass "xyz" give 3+2+3 = 8 bytes: 01 02 'a' 'b' 03 'x'
                // 'y' 'z'.
                byte[] auth = new byte[3 + user8.length + pass8.length];
                auth[0] = 0x01;
                auth[1] = (byte) user8.length;
                System.arraycopy(user8, 0, auth, 2, user8.length);
                auth[2 + user8.length] = (byte) pass8.length;
                System.arraycopy(pass8, 0, auth, 3 + user8.length, pass8.length);
                out.write(auth);
                out.flush();
                byte[] authReply = readFully(in, 2);
                if ((authReply[1] & 0xFF) != 0x00) {
                    throw new IllegalStateException("SOCKS auth failed: " + (authReply[1] & 0xFF));
                }
            }

            // Request layout is VER 5, CMD 1 (connect), RSV 0, ATYP 3 (domain), length, name, then
            // the port high byte first. For example, port 443 becomes 0x01 0xBB, and a 13-byte
            // name makes a 20-byte request.
            byte[] host8 = targetHost.getBytes(StandardCharsets.UTF_8);
            if (host8.length > 255) throw new IllegalArgumentException("SOCKS target host too long");
            byte[] request = new byte[7 + host8.length];
            request[0] = 0x05;
            request[1] = 0x01;
            request[2] = 0x00;
            request[3] = 0x03;
            request[4] = (byte) host8.length;
            System.arraycopy(host8, 0, request, 5, host8.length);
            request[5 + host8.length] = (byte) ((targetPort >> 8) & 0xFF);
            request[6 + host8.length] = (byte) (targetPort & 0xFF);
            out.write(request);
            out.flush();

            // Reply head is VER, REP, RSV and ATYP; any nonzero REP is reported with its code.
            byte[] head = readFully(in, 4);
            if ((head[0] & 0xFF) != 0x05 || (head[1] & 0xFF) != 0x00) {
                throw new IllegalStateException("SOCKS connect failed: " + (head[1] & 0xFF));
            }
            // The bound address length depends on ATYP: 4 bytes for IPv4, a length-prefixed name
            // for a domain, or 16 bytes for IPv6. The two port bytes follow, so the whole reply is
            // consumed.
            int atyp = head[3] & 0xFF;
            if (atyp == 0x01) {
                readFully(in, 4);
            } else if (atyp == 0x03) {
                int n = readFully(in, 1)[0] & 0xFF;
                readFully(in, n);
            } else if (atyp == 0x04) {
                readFully(in, 16);
            } else {
                throw new IllegalStateException("SOCKS reply atyp unsupported: " + atyp);
            }
            readFully(in, 2);
        }
        Log.i(TAG, "Обход БС SOCKS TCP check ok via " + connectHost + ":" + port + " -> " + targetHost + ":" + targetPort);
    }

    /**
     * Loops because one read may return fewer bytes than asked; end of stream before n bytes
     * throws EOFException, and n = 0 returns an empty array.
     */
    private static byte[] readFully(InputStream in, int n) throws Exception {
        byte[] out = new byte[n];
        int off = 0;
        while (off < n) {
            int read = in.read(out, off, n - off);
            if (read < 0) throw new EOFException("unexpected EOF");
            off += read;
        }
        return out;
    }

    /**
     * Returns the stored id, trimmed, when one exists. Otherwise it generates a random one and
     * saves it with apply, so the same resource reuses its id across starts. For example, resource
     * "my room#1" uses the key prefix plus "my_room_1".
     */
    private static String clientId(Context context, String selectedResourceId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = KEY_CLIENT_ID_PREFIX + safeSuffix(selectedResourceId);
        String existing = prefs.getString(key, "");
        if (existing != null && !existing.trim().isEmpty()) return existing.trim();
        String generated = "farik-android-" + UUID.randomUUID();
        prefs.edit().putString(key, generated).apply();
        return generated;
    }

    /**
     * Null or blank becomes "empty". Any character outside letters, digits, dot, underscore and
     * hyphen becomes "_", so "a b" and "a/b" share one key.
     */
    private static String safeSuffix(String value) {
        if (value == null || value.trim().isEmpty()) return "empty";
        return value.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Unwraps to the innermost cause and falls back to toString when the message is blank. Line
     * breaks become spaces so the status stays on one line.
     */
    private static String safeMessage(Throwable t) {
        if (t == null) return "unknown";
        Throwable cur = unwrap(t);
        String msg = cur.getMessage();
        if (msg == null || msg.trim().isEmpty()) msg = cur.toString();
        return msg.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * Follows InvocationTargetException targets and ordinary causes for at most 8 steps, and stops
     * early at a null or self-referencing cause.
     */
    private static Throwable unwrap(Throwable t) {
        Throwable cur = t;
        for (int i = 0; i < 8 && cur != null; i++) {
            if (cur instanceof InvocationTargetException && ((InvocationTargetException) cur).getTargetException() != null) {
                cur = ((InvocationTargetException) cur).getTargetException();
                continue;
            }
            Throwable cause = cur.getCause();
            if (cause == null || cause == cur) break;
            cur = cause;
        }
        return cur == null ? t : cur;
    }

    /**
     * Fields start at their defaults, and parse overwrites only the keys it recognises.
     */
    private static final class OlcProfile {
        String provider = DEFAULT_PROVIDER;
        String roomId = "";
        String keyHex = "";
        String transport = DEFAULT_TRANSPORT;
        String dns = DEFAULT_DNS;
        String socksHost = DEFAULT_SOCKS_HOST;
        int socksPort = DEFAULT_SOCKS_PORT;
        int vp8Fps = DEFAULT_VP8_FPS;
        int vp8BatchSize = DEFAULT_VP8_BATCH_SIZE;
        String socksUser = "";
        String socksPass = "";

        /**
         * Reads a line-based sectioned format: an unindented line ending in ":" opens a section,
         * and "key: value" lines belong to the current section. Section and key names are
         * lowercased, unknown pairs are ignored, and a repeated key keeps its last value. For
         * example, "socks:" followed by "  port: 1080" sets socksPort to 1080.
         */
        static OlcProfile parse(String raw) {
            OlcProfile p = new OlcProfile();
            String section = "";
            for (String line : (raw == null ? "" : raw).split("\\r?\\n")) {
                String trimmed = line == null ? "" : line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
                // Indentation is checked on the raw line, so a space-indented "id:" is a key with
                // an empty value rather than a new section.
                if (!line.startsWith(" ") && trimmed.endsWith(":")) {
                    section = trimmed.substring(0, trimmed.length() - 1).trim().toLowerCase(Locale.ROOT);
                    continue;
                }
                int colon = trimmed.indexOf(':');
                // Lines with no colon, or with the colon first and so no key, are skipped.
                if (colon <= 0) continue;
                String key = trimmed.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = stripQuotes(trimmed.substring(colon + 1).trim());
                if ("auth".equals(section) && "provider".equals(key)) p.provider = emptyDefault(value, DEFAULT_PROVIDER);
                else if ("room".equals(section) && "id".equals(key)) p.roomId = value;
                else if ("crypto".equals(section) && "key".equals(key)) p.keyHex = value;
                else if ("net".equals(section) && "transport".equals(key)) p.transport = normalizeTransport(value);
                else if ("net".equals(section) && "dns".equals(key)) p.dns = emptyDefault(value, DEFAULT_DNS);
                else if ("socks".equals(section) && "host".equals(key)) p.socksHost = emptyDefault(value, DEFAULT_SOCKS_HOST);
                else if ("socks".equals(section) && "port".equals(key)) p.socksPort = parsePort(value, DEFAULT_SOCKS_PORT);
                else if ("socks".equals(section) && "user".equals(key)) p.socksUser = value;
                else if ("socks".equals(section) && "pass".equals(key)) p.socksPass = value;
                else if ("vp8".equals(section) && "fps".equals(key)) p.vp8Fps = parseBoundedInt(value, DEFAULT_VP8_FPS, 1, 120);
                else if ("vp8".equals(section) && ("batch_size".equals(key) || "batch".equals(key))) {
                    // Both key spellings set the batch size, which is capped at 64.
                    p.vp8BatchSize = parseBoundedInt(value, DEFAULT_VP8_BATCH_SIZE, 1, 64);
                }
            }
            return p;
        }

        /**
         * Requires non-blank provider, room id and key, and a port within 1..65535; the message
         * names the missing profile field.
         */
        void validate() {
            if (provider == null || provider.trim().isEmpty()) throw new IllegalArgumentException("provider пустой");
            if (roomId == null || roomId.trim().isEmpty()) throw new IllegalArgumentException("room.id пустой");
            if (keyHex == null || keyHex.trim().isEmpty()) throw new IllegalArgumentException("crypto.key пустой");
            if (socksPort <= 0 || socksPort > 65535) throw new IllegalArgumentException("socks.port некорректный");
        }

        String dnsHost() {
            String value = emptyDefault(dns, DEFAULT_DNS).trim();
            if (value.startsWith("[") && value.contains("]")) {
                String inside = value.substring(1, value.indexOf(']')).trim();
                return inside.isEmpty() ? DEFAULT_DNS_HOST : inside;
            }
            int colon = value.lastIndexOf(':');
            if (colon > 0 && value.indexOf(':') == colon) value = value.substring(0, colon).trim();
            return value.isEmpty() ? DEFAULT_DNS_HOST : value;
        }

        /**
         * Maps "dc" and "data" to "datachannel" and "vp8" to "vp8channel". Any other value is
         * lowercased and passed through, and blank becomes the default.
         */
        private static String normalizeTransport(String value) {
            String t = emptyDefault(value, DEFAULT_TRANSPORT).toLowerCase(Locale.ROOT);
            if ("dc".equals(t) || "data".equals(t)) return "datachannel";
            if ("vp8".equals(t)) return "vp8channel";
            return t;
        }

        /**
         * Falls back when the value is not an integer or lies outside 1..65535; a null value also
         * lands in the catch and falls back.
         */
        private static int parsePort(String value, int fallback) {
            try {
                int port = Integer.parseInt(value.trim());
                return port > 0 && port <= 65535 ? port : fallback;
            } catch (Exception ignored) {
                return fallback;
            }
        }

        /**
         * Values below min fall back and values above max are clamped. For example, fps 0 gives
         * 30, fps 500 gives 120, and batch 100 gives 64.
         */
        private static int parseBoundedInt(String value, int fallback, int min, int max) {
            try {
                int parsed = Integer.parseInt(value.trim());
                return parsed >= min ? Math.min(parsed, max) : fallback;
            } catch (Exception ignored) {
                return fallback;
            }
        }

        private static String emptyDefault(String value, String fallback) {
            return value == null || value.trim().isEmpty() ? fallback : value.trim();
        }

        /**
         * Removes one matching pair of outer quotes and keeps the inside as written, so "' a '"
         * becomes " a ".
         */
        private static String stripQuotes(String value) {
            if (value == null) return "";
            String v = value.trim();
            if ((v.startsWith("\"") && v.endsWith("\"")) || (v.startsWith("'") && v.endsWith("'"))) {
                return v.substring(1, v.length() - 1);
            }
            return v;
        }
    }
}
