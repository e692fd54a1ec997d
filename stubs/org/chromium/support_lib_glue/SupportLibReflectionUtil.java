/*
 * Stand-in for the WebView APK's support-library glue, which the device's WebView provides and
 * Robolectric does not. androidx.webkit loads this class through WebView's class loader (see
 * stubs.WebViewGlueShadow) and asks it which features the WebView has and for each WebView's
 * provider. It supports the web message listener alone: it keeps the listener that the app adds,
 * and postFromPage plays the page, sending a message through that listener and recording what the
 * app posts back.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

public final class SupportLibReflectionUtil {
    /** The listener each WebView was given, by name. */
    public static final Map<WebView, Map<String, InvocationHandler>> LISTENERS = new ConcurrentHashMap<>();
    /** Every message the app posted to the page, in order. */
    public static final List<String> POSTED = new CopyOnWriteArrayList<>();

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> switch (method.getName()) {
            case "getSupportedFeatures" -> new String[]{"WEB_MESSAGE_LISTENER"};
            case "createWebView" -> provider((WebView) args[0]);
            default -> unsupported(method);
        };
    }

    private static InvocationHandler provider(WebView view) {
        return (proxy, method, args) -> {
            if (!method.getName().equals("addWebMessageListener")) return unsupported(method);
            LISTENERS.computeIfAbsent(view, v -> new ConcurrentHashMap<>()).put((String) args[0], (InvocationHandler) args[2]);
            return null;
        };
    }

    /** Sends data from the page at origin through the listener named name on view. */
    public static void postFromPage(WebView view, String name, String origin, String data) throws Throwable {
        InvocationHandler message = (proxy, method, args) -> switch (method.getName()) {
            case "getData" -> data;
            case "getPorts" -> new InvocationHandler[0];
            default -> unsupported(method);
        };
        Object[] peer = new Object[1];
        InvocationHandler reply = (proxy, method, args) -> switch (method.getName()) {
            case "postMessage" -> POSTED.add((String) args[0]);
            // The app's side of this reply channel, made once and then kept.
            case "getOrCreatePeer" -> peer[0] != null ? peer[0] : (peer[0] = ((java.util.concurrent.Callable<?>) args[0]).call());
            default -> unsupported(method);
        };
        Method onPostMessage = WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage",
                WebView.class, InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class);
        LISTENERS.get(view).get(name).invoke(null, onPostMessage, new Object[]{view, message, Uri.parse(origin), true, reply});
    }

    private static Object unsupported(Method method) {
        throw new UnsupportedOperationException(method.getName());
    }
}
