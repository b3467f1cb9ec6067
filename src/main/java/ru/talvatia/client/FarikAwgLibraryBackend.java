/*
 * Starts and stops an AmneziaWG or WireGuard-style tunnel inside the app process by finding the
 * library's classes at run time through reflection and calling its backend's setState method.
 * Callers store route lists and an app split through the setters first. start then resolves the
 * classes, pushes those settings to static backend methods, parses the config, and builds or
 * reuses one backend instance. That instance receives a dynamic Tunnel proxy with UP. stop reuses
 * the saved backend, proxy and config to request DOWN. All state is static and shared, and
 * failures in start and stop come back as status text inside a Result.
 */
package ru.talvatia.client;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * In-process backend for the AmneziaWG library.
 *
 * All library classes are reached through reflection, trying the org.amnezia.awg
 * packages first and the com.wireguard.android packages second, so a missing or
 * incompatible library is reported as a readable status message.
 */
public final class FarikAwgLibraryBackend {
    private static final String TAG = "FarikAwgLibraryBackend";

    /**
     * Backend instance built by start and reused by later starts while the resolved classes stay
     * the same. stop does nothing unless this field and tunnelProxy are both set.
     */
    private static Object backend;
    /**
     * Rebuilt on every start and cleared only after a successful stop, so its non-null value marks
     * a tunnel that stop can still bring down.
     */
    private static Object tunnelProxy;
    /**
     * Config parsed by the latest start. The tunnel proxy's getConfig reads this field at call
     * time, and stop passes it again together with DOWN.
     */
    private static Object currentConfig;
    /**
     * Classes that built the current backend. start compares them with a fresh resolution to
     * decide whether the backend can be reused.
     */
    private static ClassSet activeClasses;
    /**
     * Most recent outcome text, overwritten by every start and stop and appended by statusText.
     */
    private static String lastStatus = "AmneziaWG AAR ещё не проверялся.";
    /**
     * These lists are filled only by the setters below and hold trimmed, non-blank entries. Copies
     * are sent to the backend, so it never sees later edits.
     */
    private static final java.util.List<String> excludedRoutes = new java.util.ArrayList<>();
    private static final java.util.List<String> includedRoutes = new java.util.ArrayList<>();
    private static final java.util.List<String> splitApplications = new java.util.ArrayList<>();
    /**
     * Either empty or one of "only_selected" and "all_except". It is non-empty only while
     * splitApplications has at least one package.
     */
    private static String splitApplicationMode = "";

    /**
     * Static-only holder; never instantiated.
     */
    private FarikAwgLibraryBackend() {
    }

    public static synchronized void setExcludedRoutes(Collection<String> routes) {
        excludedRoutes.clear();
        if (routes == null) return;
        for (String route : routes) {
            if (route == null) continue;
            String cleaned = route.trim();
            if (!cleaned.isEmpty()) excludedRoutes.add(cleaned);
        }
    }

    /**
     * Same cleaning as setExcludedRoutes. A non-empty result also switches the route mode sent on
     * the next start from "full" to "smart".
     */
    public static synchronized void setSmartIncludedRoutes(Collection<String> routes) {
        includedRoutes.clear();
        if (routes == null) return;
        for (String route : routes) {
            if (route == null) continue;
            String cleaned = route.trim();
            if (!cleaned.isEmpty()) includedRoutes.add(cleaned);
        }
    }

    /**
     * Mode is trimmed and lower-cased first, so " All_Except " counts as "all_except". Any other
     * mode, including null, clears both the packages and the mode.
     */
    public static synchronized void setSplitApplications(String mode, Collection<String> packages) {
        splitApplications.clear();
        String normalized = mode == null ? "" : mode.trim().toLowerCase(java.util.Locale.ROOT);
        if (!"only_selected".equals(normalized) && !"all_except".equals(normalized)) {
            splitApplicationMode = "";
            return;
        }
        if (packages != null) {
            for (String packageName : packages) {
                if (packageName == null) continue;
                String cleaned = packageName.trim();
                if (!cleaned.isEmpty()) splitApplications.add(cleaned);
            }
        }
        // A valid mode with no usable package names still ends up empty, so the backend never
        // receives a mode without packages.
        splitApplicationMode = splitApplications.isEmpty() ? "" : normalized;
    }

    /**
     * Rejects a null context or blank config text before touching any state. Otherwise it runs
     * every step inside one catch, so any Throwable, including Errors, becomes a failed Result.
     */
    public static synchronized Result start(Context context, String configText) {
        if (context == null) {
            return Result.fail("Нет Android context для запуска backend.");
        }
        if (configText == null || configText.trim().isEmpty()) {
            return Result.fail("Для встроенного AmneziaWG engine нужен .conf текст. vpn:// пока используется только как резервный формат.");
        }

        try {
            ClassSet found = resolveClasses();
            // Settings go to static backend methods before setState runs, so they are in place
            // when the tunnel comes up. They are sent even if parsing the config later fails.
            configureSmartRoutes(found);
            configureSplitApplications(found);
            Object config = parseConfig(found.configClass, configText);
            Object upState = enumValue(found.stateClass, "UP");

            // Builds a new backend only if none exists or the library classes changed. A second
            // start with the same library keeps the same instance.
            if (backend == null || activeClasses == null || !activeClasses.sameRuntime(found)) {
                backend = createBackend(found.backendClass, context.getApplicationContext());
                activeClasses = found;
            }

            // Assigned before the proxy is created and setState is called, so the library reads
            // the new config through the proxy's getConfig.
            currentConfig = config;
            tunnelProxy = createTunnelProxy(found.tunnelClass);
            Method setState = findSetStateMethod(found.backendClass, found.tunnelClass, found.stateClass, found.configClass);
            StartAttemptResult startResult = invokeSetStateWithRetries(setState, tunnelProxy, upState, config);
            Object state = startResult.state;
            lastStatus = "AmneziaWG tunnel backend найден: " + found.flavor + ". state=" + state + ". " + startResult.details;
            Log.i(TAG, lastStatus);
            return Result.ok(lastStatus);
        } catch (Throwable t) {
            // Earlier steps are not rolled back here. For example, a backend created in this call
            // stays stored even if setState then fails.
            lastStatus = "AmneziaWG AAR не смог стартовать: " + safeMessage(t);
            Log.w(TAG, lastStatus, t);
            return Result.fail(lastStatus);
        }
    }

    /**
     * Returns ok when nothing was started. On failure the proxy and config stay set, so stop can
     * be called again.
     */
    public static synchronized Result stop() {
        if (backend == null || tunnelProxy == null) {
            return Result.ok("Встроенный AmneziaWG backend не был запущен.");
        }
        try {
            // Resolves the classes again only when no backend has recorded its own set.
            ClassSet found = activeClasses != null ? activeClasses : resolveClasses();
            Object down = enumValue(found.stateClass, "DOWN");
            // Looks up setState on the backend's runtime class rather than the resolved class.
            Method setState = findSetStateMethod(backend.getClass(), found.tunnelClass, found.stateClass, found.configClass);
            Object state = setState.invoke(backend, tunnelProxy, down, currentConfig);
            lastStatus = "AmneziaWG backend остановлен. state=" + state;
            Log.i(TAG, lastStatus);
            // Cleared only after setState returns. The backend itself is kept for the next start.
            tunnelProxy = null;
            currentConfig = null;
            return Result.ok(lastStatus);
        } catch (Throwable t) {
            lastStatus = "Не удалось остановить AmneziaWG backend: " + safeMessage(t);
            Log.w(TAG, lastStatus, t);
            return Result.fail(lastStatus);
        }
    }

    /**
     * Resolves the classes on every call to report whether the library is present, then appends
     * the last start or stop outcome.
     */
    public static String statusText() {
        try {
            ClassSet found = resolveClasses();
            return "AmneziaWG tunnel backend встроен в APK: " + found.flavor + ". " + lastStatus;
        } catch (Throwable t) {
            return "AmneziaWG AAR не найден в APK: " + safeMessage(t);
        }
    }

    /**
     * Tries the org.amnezia.awg names first and the com.wireguard names second. The first set
     * where all four classes load wins, and its fifth entry is the flavor label. If both sets
     * fail, the thrown exception carries the second set's failure as its cause.
     */
    private static ClassSet resolveClasses() throws ClassNotFoundException {
        String[][] candidates = new String[][]{
                {"org.amnezia.awg.backend.GoBackend", "org.amnezia.awg.backend.Tunnel", "org.amnezia.awg.backend.Tunnel$State", "org.amnezia.awg.config.Config", "org.amnezia.awg"},
                {"com.wireguard.android.backend.GoBackend", "com.wireguard.android.backend.Tunnel", "com.wireguard.android.backend.Tunnel$State", "com.wireguard.config.Config", "com.wireguard.android"}
        };
        Throwable last = null;
        for (String[] names : candidates) {
            try {
                return new ClassSet(
                        Class.forName(names[0]),
                        Class.forName(names[1]),
                        Class.forName(names[2]),
                        Class.forName(names[3]),
                        names[4]
                );
            } catch (Throwable t) {
                last = t;
            }
        }
        ClassNotFoundException notFound = new ClassNotFoundException("Не найдены классы AmneziaWG backend. Проверяли org.amnezia.awg.* и com.wireguard.android.*");
        if (last != null) notFound.initCause(last);
        throw notFound;
    }

    /**
     * Each of the three calls has its own try block, so a missing or failing method does not stop
     * the others. The methods are invoked with a null receiver, so only static methods on the
     * backend class can succeed. A warning is logged only when a non-empty list could not be
     * delivered.
     */
    private static void configureSmartRoutes(ClassSet found) {
        try {
            Method setRouteMode = found.backendClass.getMethod("setRouteMode", String.class);
            // For example, an empty included list gives "full" and one included route gives
            // "smart".
            String mode = includedRoutes.isEmpty() ? "full" : "smart";
            setRouteMode.invoke(null, mode);
        } catch (NoSuchMethodException missing) {
            if (!includedRoutes.isEmpty()) {
                Log.w(TAG, "Этот AmneziaWG backend не поддерживает setRouteMode(). Умный режим может быть проигнорирован.");
            }
        } catch (Throwable t) {
            Log.w(TAG, "Не удалось передать режим маршрутизации в AmneziaWG backend", t);
        }

        try {
            Method setIncludedRoutes = found.backendClass.getMethod("setIncludedRoutes", Collection.class);
            setIncludedRoutes.invoke(null, new java.util.ArrayList<>(includedRoutes));
            Log.i(TAG, "FARIK smart included routes sent to backend: " + includedRoutes.size());
        } catch (NoSuchMethodException missing) {
            if (!includedRoutes.isEmpty()) {
                Log.w(TAG, "Этот AmneziaWG backend не поддерживает setIncludedRoutes(). Умный режим будет проигнорирован.");
            }
        } catch (Throwable t) {
            Log.w(TAG, "Не удалось передать smart included routes в AmneziaWG backend", t);
        }

        try {
            Method setExcludedRoutes = found.backendClass.getMethod("setExcludedRoutes", Collection.class);
            setExcludedRoutes.invoke(null, new java.util.ArrayList<>(excludedRoutes));
            if (!excludedRoutes.isEmpty()) {
                Log.i(TAG, "FARIK excluded routes sent to backend: " + excludedRoutes.size());
            }
        } catch (NoSuchMethodException missing) {
            if (!excludedRoutes.isEmpty()) {
                Log.w(TAG, "Этот AmneziaWG backend не поддерживает setExcludedRoutes().");
            }
        } catch (Throwable t) {
            Log.w(TAG, "Не удалось передать excluded routes в AmneziaWG backend", t);
        }
    }

    /**
     * Sends the mode and a copy of the packages in a single static call. When the method does not
     * exist, the warning notes that the config's application lines apply instead.
     */
    private static void configureSplitApplications(ClassSet found) {
        try {
            Method method = found.backendClass.getMethod("setSplitApplications", String.class, Collection.class);
            method.invoke(null, splitApplicationMode, new java.util.ArrayList<>(splitApplications));
            if (!splitApplications.isEmpty()) {
                Log.i(TAG, "FARIK app split sent to backend: mode=" + splitApplicationMode + ", packages=" + splitApplications.size());
            }
        } catch (NoSuchMethodException missing) {
            if (!splitApplications.isEmpty()) {
                Log.w(TAG, "Этот AmneziaWG backend не поддерживает setSplitApplications(); используем строки IncludedApplications/ExcludedApplications в конфиге.");
            }
        } catch (Throwable t) {
            Log.w(TAG, "Не удалось передать app split в AmneziaWG backend", t);
        }
    }

    /**
     * Delays of 0, 1200, 2500 and 4000 ms allow up to four attempts and about 7.7 s of sleeping.
     * This blocks the caller while start holds the class lock. Only failures whose message
     * contains UNABLE_TO_START_VPN are retried; any other error is rethrown at once. After the
     * fourth failure the last error is thrown. A second-try success gives details
     * "prestart=disabled:not-needed; retry1=1200ms; attempts=2".
     */
    private static StartAttemptResult invokeSetStateWithRetries(Method setState, Object proxy, Object state, Object config) throws Throwable {
        int[] delays = new int[]{0, 1200, 2500, 4000};
        StringBuilder details = new StringBuilder();
        Throwable lastError = null;
        details.append("prestart=disabled:not-needed");
        for (int attempt = 0; attempt < delays.length; attempt++) {
            if (attempt > 0) {
                int delay = delays[attempt];
                details.append("; retry").append(attempt).append('=').append(delay).append("ms");
                SystemClock.sleep(delay);
            }
            try {
                // Invokes on the static backend field, not a parameter, so start must store the
                // backend before calling this.
                Object result = setState.invoke(backend, proxy, state, config);
                details.append("; attempts=").append(attempt + 1);
                return new StartAttemptResult(result, details.toString());
            } catch (Throwable t) {
                lastError = t;
                String message = safeMessage(t);
                Log.w(TAG, "AmneziaWG setState(UP) attempt " + (attempt + 1) + " failed: " + message, t);
                // The text comes from safeMessage, which includes any getReason value. A reason
                // with that name therefore matches even when the exception message does not.
                if (!containsText(message, "UNABLE_TO_START_VPN")) {
                    throw t;
                }
            }
        }
        throw lastError;
    }

    /**
     * Case-insensitive substring test that returns false when either string is null.
     */
    private static boolean containsText(String text, String needle) {
        return text != null && needle != null && text.toLowerCase(java.util.Locale.ROOT)
                .contains(needle.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Turns CR and LF into spaces and trims the result; null gives an empty string.
     */
    private static String safeOneLine(String value) {
        if (value == null) {
            return "";
        }
        return value.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * Uses parse(InputStream) over the UTF-8 bytes when that overload exists and falls back to
     * parse(CharSequence) only when it does not. Parse errors come back wrapped in
     * InvocationTargetException and do not trigger the fallback.
     */
    private static Object parseConfig(Class<?> configClass, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        Object[] args = new Object[]{new ByteArrayInputStream(bytes)};
        try {
            Method parse = configClass.getMethod("parse", InputStream.class);
            return parse.invoke(null, args);
        } catch (NoSuchMethodException ignored) {
            Method parse = configClass.getMethod("parse", CharSequence.class);
            return parse.invoke(null, text);
        }
    }

    private static Object createBackend(Class<?> backendClass, Context context) throws Exception {
        // getApplicationContext can return null for some contexts, so the given context is used in
        // that case.
        Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        // Search declared constructors first, including private ones; plain getConstructor only sees public ones.
        Constructor<?>[] constructors = backendClass.getDeclaredConstructors();
        // The first declared constructor with a Context-compatible parameter is used, in the order
        // getDeclaredConstructors reports them. Every other parameter is filled by constructorArg.
        for (Constructor<?> constructor : constructors) {
            Class<?>[] params = constructor.getParameterTypes();
            int contextIndex = indexOfContextParameter(params, applicationContext);
            if (contextIndex < 0) continue;
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                args[i] = i == contextIndex ? applicationContext : constructorArg(params[i]);
            }
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        }

        try {
            Constructor<?> constructor = backendClass.getConstructor(Context.class);
            return constructor.newInstance(applicationContext);
        } catch (NoSuchMethodException ignored) {
            // Used only when no Context-taking constructor was found: a no-arg constructor is
            // tried next, and otherwise the error lists every signature.
            for (Constructor<?> constructor : constructors) {
                if (constructor.getParameterTypes().length == 0) {
                    constructor.setAccessible(true);
                    return constructor.newInstance();
                }
            }
            throw new NoSuchMethodException(backendClass.getName() + " constructors not supported: " + constructorsText(constructors));
        }
    }

    /**
     * Fills a constructor parameter that is not the Context. TunnelActionHandler types and
     * interfaces whose names contain handler, callback or listener get no-op proxies. Everything
     * else gets defaultValue, such as 0, false, "", an empty collection or null.
     */
    private static Object constructorArg(Class<?> type) {
        if (type == null) return null;
        String name = type.getName();
        if (name.endsWith("TunnelActionHandler") || name.contains(".TunnelActionHandler")) {
            return createNoopActionHandlerProxy(type);
        }
        if (type.isInterface() && (name.toLowerCase(java.util.Locale.ROOT).contains("handler")
                || name.toLowerCase(java.util.Locale.ROOT).contains("callback")
                || name.toLowerCase(java.util.Locale.ROOT).contains("listener"))) {
            return createNoopInterfaceProxy(type);
        }
        return defaultValue(type);
    }

    private static Object createNoopActionHandlerProxy(Class<?> type) {
        return createNoopInterfaceProxy(type);
    }

    /**
     * The proxy answers toString, hashCode and equals itself. Any other call is logged at debug
     * level and returns the zero-like value of its return type; for example, a boolean method
     * returns false.
     */
    private static Object createNoopInterfaceProxy(Class<?> type) {
        InvocationHandler handler = (proxy, method, args) -> {
            String methodName = method.getName();
            if ("toString".equals(methodName)) return "FARIK VPN No-op " + type.getSimpleName();
            if ("hashCode".equals(methodName)) return System.identityHashCode(proxy);
            // Equality is by identity, so a proxy equals only itself.
            if ("equals".equals(methodName)) return proxy == (args == null ? null : args[0]);
            Log.d(TAG, "No-op callback: " + type.getName() + "." + methodName);
            return defaultValue(method.getReturnType());
        };
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /**
     * Returns the first parameter that can take the context. That is a supertype of its runtime
     * class, any Context subtype, or a type named android.content.Context. Returns -1 when none
     * matches or either input is null.
     */
    private static int indexOfContextParameter(Class<?>[] params, Context context) {
        if (params == null || context == null) return -1;
        Class<?> contextClass = context.getClass();
        for (int i = 0; i < params.length; i++) {
            Class<?> p = params[i];
            if (p == null) continue;
            if (p.isAssignableFrom(contextClass) || Context.class.isAssignableFrom(p) || "android.content.Context".equals(p.getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Formats signatures as "a.B(android.content.Context); a.B()" for the error message, or "[]"
     * when there are none.
     */
    private static String constructorsText(Constructor<?>[] constructors) {
        if (constructors == null || constructors.length == 0) return "[]";
        StringBuilder out = new StringBuilder();
        for (Constructor<?> constructor : constructors) {
            if (out.length() > 0) out.append("; ");
            out.append(constructor.getName()).append('(');
            Class<?>[] params = constructor.getParameterTypes();
            for (int i = 0; i < params.length; i++) {
                if (i > 0) out.append(", ");
                out.append(params[i].getName());
            }
            out.append(')');
        }
        return out.toString();
    }

    /**
     * Stands in for the library's Tunnel interface with a fixed name and a live view of
     * currentConfig. State-change callbacks are ignored, and other methods return defaultValue.
     */
    private static Object createTunnelProxy(Class<?> tunnelClass) {
        InvocationHandler handler = (proxy, method, args) -> {
            String name = method.getName();
            if ("getName".equals(name)) return "FARIK VPN";
            if ("getConfig".equals(name)) return currentConfig;
            if ("onStateChange".equals(name)) return null;
            if ("toString".equals(name)) return "FARIK VPN Tunnel";
            if ("hashCode".equals(name)) return System.identityHashCode(proxy);
            if ("equals".equals(name)) return proxy == (args != null ? args[0] : null);
            return defaultValue(method.getReturnType());
        };
        return Proxy.newProxyInstance(tunnelClass.getClassLoader(), new Class<?>[]{tunnelClass}, handler);
    }

    /**
     * Tries the exact three-argument signature first. Otherwise it takes the first public setState
     * with three parameters whose first type is related to the tunnel class in either direction.
     * The other two parameter types are not checked.
     */
    private static Method findSetStateMethod(Class<?> backendClass, Class<?> tunnelClass, Class<?> stateClass, Class<?> configClass) throws NoSuchMethodException {
        try {
            return backendClass.getMethod("setState", tunnelClass, stateClass, configClass);
        } catch (NoSuchMethodException ignored) {
            for (Method method : backendClass.getMethods()) {
                if (!"setState".equals(method.getName())) continue;
                Class<?>[] params = method.getParameterTypes();
                if (params.length == 3 && (params[0].isAssignableFrom(tunnelClass) || tunnelClass.isAssignableFrom(params[0]))) {
                    return method;
                }
            }
        }
        throw new NoSuchMethodException("setState(Tunnel, State, Config) not found in " + backendClass.getName());
    }

    /**
     * Matches by String.valueOf, which is the constant's name unless its enum overrides toString.
     * A non-enum class has no constants, so it goes straight to the exception.
     */
    private static Object enumValue(Class<?> enumClass, String name) {
        Object[] constants = enumClass.getEnumConstants();
        if (constants != null) {
            for (Object constant : constants) {
                if (name.equals(String.valueOf(constant))) return constant;
            }
        }
        throw new IllegalArgumentException("Enum value not found: " + enumClass.getName() + '.' + name);
    }

    /**
     * Describes the unwrapped root in one line of the form "SimpleName reason=R format=[a, b]:
     * message @ Class.method:line". Parts that are empty or missing are left out; for example,
     * "IOException: boom @ a.B.c:42".
     */
    private static String safeMessage(Throwable throwable) {
        if (throwable == null) return "unknown";
        Throwable root = unwrap(throwable);
        StringBuilder out = new StringBuilder();
        out.append(root.getClass().getSimpleName());

        String reason = backendExceptionReason(root);
        if (!reason.isEmpty()) {
            out.append(" reason=").append(reason);
        }

        String format = backendExceptionFormat(root);
        if (!format.isEmpty()) {
            out.append(" format=").append(format);
        }

        String message = root.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            out.append(": ").append(message.trim());
        }

        StackTraceElement[] stack = root.getStackTrace();
        if (stack != null && stack.length > 0) {
            StackTraceElement top = stack[0];
            out.append(" @ ")
                    .append(top.getClassName())
                    .append('.')
                    .append(top.getMethodName())
                    .append(':')
                    .append(top.getLineNumber());
        }
        return out.toString();
    }

    /**
     * Makes at most eight steps. It always follows an InvocationTargetException target, but
     * follows getCause only for wrapper-like types chosen by shouldPreferCause, and stops at the
     * first other exception.
     */
    private static Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        for (int i = 0; i < 8 && current != null; i++) {
            if (current instanceof InvocationTargetException) {
                Throwable target = ((InvocationTargetException) current).getTargetException();
                if (target != null) {
                    current = target;
                    continue;
                }
            }
            Throwable cause = current.getCause();
            if (cause != null && cause != current && shouldPreferCause(current, cause)) {
                current = cause;
                continue;
            }
            break;
        }
        return current == null ? throwable : current;
    }

    /**
     * Matches on substrings of the class name. For example, java.lang.RuntimeException is
     * unwrapped, but IllegalStateException is not, because its name lacks that text.
     */
    private static boolean shouldPreferCause(Throwable current, Throwable cause) {
        String name = current.getClass().getName();
        return name.contains("InvocationTargetException")
                || name.contains("ExecutionException")
                || name.contains("RuntimeException")
                || name.contains("ExceptionInInitializerError");
    }

    /**
     * Reads a public no-arg getReason when the exception has one. Absence or any failure gives an
     * empty string.
     */
    private static String backendExceptionReason(Throwable throwable) {
        if (throwable == null) return "";
        try {
            Method getReason = throwable.getClass().getMethod("getReason");
            Object reason = getReason.invoke(throwable);
            return reason == null ? "" : String.valueOf(reason);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Arrays print as "[a, b]". An empty array or a null value gives an empty string, so
     * safeMessage leaves the format part out.
     */
    private static String backendExceptionFormat(Throwable throwable) {
        if (throwable == null) return "";
        try {
            Method getFormat = throwable.getClass().getMethod("getFormat");
            Object format = getFormat.invoke(throwable);
            if (format instanceof Object[]) {
                Object[] values = (Object[]) format;
                if (values.length == 0) return "";
                StringBuilder out = new StringBuilder();
                out.append('[');
                for (int i = 0; i < values.length; i++) {
                    if (i > 0) out.append(", ");
                    out.append(String.valueOf(values[i]));
                }
                out.append(']');
                return out.toString();
            }
            return format == null ? "" : String.valueOf(format);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Zero-like value for a return or parameter type. Set is checked before Collection, so a Set
     * type gets emptySet; other reference types get null.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == null) return null;
        if (void.class.equals(type) || Void.class.equals(type)) return null;
        if (boolean.class.equals(type) || Boolean.class.equals(type)) return false;
        if (byte.class.equals(type) || Byte.class.equals(type)) return (byte) 0;
        if (short.class.equals(type) || Short.class.equals(type)) return (short) 0;
        if (int.class.equals(type) || Integer.class.equals(type)) return 0;
        if (long.class.equals(type) || Long.class.equals(type)) return 0L;
        if (float.class.equals(type) || Float.class.equals(type)) return 0f;
        if (double.class.equals(type) || Double.class.equals(type)) return 0d;
        if (char.class.equals(type) || Character.class.equals(type)) return '\0';
        if (String.class.equals(type)) return "";
        if (java.util.Set.class.isAssignableFrom(type)) return java.util.Collections.emptySet();
        if (Collection.class.isAssignableFrom(type)) return java.util.Collections.emptyList();
        if (java.util.Map.class.isAssignableFrom(type)) return java.util.Collections.emptyMap();
        return null;
    }

    /**
     * started is true for every ok Result, including stop's, and message is never null.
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
     * Classes resolved from one package family plus its flavor label. sameRuntime ignores the
     * label and compares the four classes by equals.
     */
    private static final class ClassSet {
        final Class<?> backendClass;
        final Class<?> tunnelClass;
        final Class<?> stateClass;
        final Class<?> configClass;
        final String flavor;

        ClassSet(Class<?> backendClass, Class<?> tunnelClass, Class<?> stateClass, Class<?> configClass, String flavor) {
            this.backendClass = backendClass;
            this.tunnelClass = tunnelClass;
            this.stateClass = stateClass;
            this.configClass = configClass;
            this.flavor = flavor;
        }

        boolean sameRuntime(ClassSet other) {
            return other != null
                    && backendClass.equals(other.backendClass)
                    && tunnelClass.equals(other.tunnelClass)
                    && stateClass.equals(other.stateClass)
                    && configClass.equals(other.configClass);
        }
    }

    /**
     * state is whatever setState returned; details records the retry history built by
     * invokeSetStateWithRetries.
     */
    private static final class StartAttemptResult {
        final Object state;
        final String details;

        StartAttemptResult(Object state, String details) {
            this.state = state;
            this.details = details == null ? "" : details;
        }
    }
}
