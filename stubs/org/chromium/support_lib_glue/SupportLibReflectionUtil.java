/*
 * Stand-in for the WebView package's support-library glue, which Robolectric's WebView lacks: with
 * it androidx.webkit finds WEB_MESSAGE_LISTENER and DOCUMENT_START_SCRIPT as on a device, so the
 * app's own WebBridge.install runs unchanged. androidx.webkit loads this class by name from
 * WebView's class loader; Glue, a Robolectric plug-in (META-INF/services in src/test/resources),
 * stands in for the package's factory before each test or start, pointing that loader here and
 * parsing file chooser results. Each WebView keeps the listeners and document-start scripts it is
 * given. The page's side is played by post, which sends a message from a frame of the given origin
 * to a listener and collects what the listener posts back; layOut stands in for the renderer once
 * a page has loaded.
 */
package org.chromium.support_lib_glue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewProvider;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public final class SupportLibReflectionUtil {
    private static final Map<WebView, Page> PAGES = Collections.synchronizedMap(new WeakHashMap<>());

    /** Called by androidx.webkit: the factory that says what this WebView supports. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[] {"WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1"};
                case "createWebView":
                    return page((WebView) args[0]);
                default:
                    return null;
            }
        };
    }

    /** The page of a WebView: what the app registered on it. */
    public static Page page(WebView view) {
        return PAGES.computeIfAbsent(view, Page::new);
    }

    public static final class Page implements InvocationHandler {
        private final WebView view;
        private final Map<String, InvocationHandler> listeners = new LinkedHashMap<>();
        /** Each document-start script with the origin rules it was added for. */
        public final Map<String, List<String>> scripts = new LinkedHashMap<>();

        Page(WebView view) {
            this.view = view;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "addWebMessageListener":
                    listeners.put((String) args[0], (InvocationHandler) args[2]);
                    return null;
                case "removeWebMessageListener":
                    listeners.remove((String) args[0]);
                    return null;
                case "addDocumentStartJavaScript":
                    String script = (String) args[0];
                    scripts.put(script, Arrays.asList((String[]) args[1]));
                    return (InvocationHandler) (p, m, a) -> scripts.remove(script);
                default:
                    return null;
            }
        }

        /**
         * Stands in for the renderer of a loaded page: the view takes the frame its parent gives
         * it, the page reports contentHeight CSS pixels at the display's density, and each visual
         * state callback posted to the view completes on the main thread, as once the page has
         * been drawn. The rest stays Robolectric's.
         */
        public void layOut(int contentHeight) {
            WebViewProvider platform = ReflectionHelpers.getField(view, "mProvider");
            WebViewProvider.ViewDelegate platformDelegate = platform.getViewDelegate();
            WebView.PrivateAccess access = view.new PrivateAccess();
            Object delegate = Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                    new Class<?>[] {WebViewProvider.ViewDelegate.class}, (p, m, a) ->
                            m.getName().equals("setFrame")
                                    ? access.super_setFrame((int) a[0], (int) a[1], (int) a[2], (int) a[3])
                                    : m.invoke(platformDelegate, a));
            ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(
                    WebViewProvider.class.getClassLoader(), new Class<?>[] {WebViewProvider.class},
                    (p, m, a) -> m.getName().equals("getContentHeight") ? contentHeight
                            : m.getName().equals("getScale") ? view.getResources().getDisplayMetrics().density
                            : m.getName().equals("getViewDelegate") ? delegate
                            : m.getName().equals("insertVisualStateCallback")
                                    ? new Handler(Looper.getMainLooper()).post(() ->
                                            ((WebView.VisualStateCallback) a[1]).onComplete((long) a[0]))
                            : m.invoke(platform, a)));
            view.requestLayout();
        }

        /**
         * Posts data to the listener named objectName as a frame of origin, and returns the list
         * that the listener's replies are added to, now or later.
         */
        public List<String> post(String objectName, String origin, boolean mainFrame, String data) {
            List<String> replies = new ArrayList<>();
            InvocationHandler message = (p, m, a) -> {
                switch (m.getName()) {
                    case "getData":
                        return data;
                    case "getPorts":
                        return new InvocationHandler[0];
                    default:
                        return null;
                }
            };
            Object[] peer = new Object[1];
            InvocationHandler replyProxy = (p, m, a) -> {
                if (m.getName().equals("postMessage")) {
                    replies.add((String) a[0]);
                } else if (m.getName().equals("getOrCreatePeer")) {
                    if (peer[0] == null) peer[0] = ((Callable<?>) a[0]).call();
                    return peer[0];
                }
                return null;
            };
            InvocationHandler listener = listeners.get(objectName);
            if (listener == null) throw new IllegalStateException("no listener named " + objectName);
            BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                            WebMessageListenerBoundaryInterface.class, listener)
                    .onPostMessage(view, message, Uri.parse(origin), mainFrame, replyProxy);
            return replies;
        }
    }

    /**
     * Stands in for the WebView package's factory: its class loader is the one that holds this
     * glue, and its statics parse a file chooser's result. The rest stays Robolectric's.
     */
    public static final class Glue implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            WebViewFactoryProvider platform = ReflectionHelpers.callStaticMethod(ShadowWebView.class, "getFactory");
            if (Proxy.getInvocationHandler(platform) instanceof Package) return;
            WebViewFactoryProvider.Statics platformStatics = platform.getStatics();
            Object statics = Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
                    new Class<?>[] {WebViewFactoryProvider.Statics.class}, (p, m, a) ->
                            m.getName().equals("parseFileChooserResult")
                                    ? parseFileChooserResult((int) a[0], (Intent) a[1])
                                    : m.invoke(platformStatics, a));
            Object provider = Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
                    new Class<?>[] {WebViewFactoryProvider.class}, (Package) (p, m, a) ->
                            m.getName().equals("getWebViewClassLoader")
                                    ? SupportLibReflectionUtil.class.getClassLoader()
                                    : m.getName().equals("getStatics") ? statics : m.invoke(platform, a));
            ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider", provider);
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
        }

        /** The picked URIs of an accepted result: each item of its clip data, else its data. */
        private static Uri[] parseFileChooserResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null) return null;
            ClipData clip = data.getClipData();
            if (clip == null) return data.getData() == null ? null : new Uri[] {data.getData()};
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            return uris;
        }

        private interface Package extends InvocationHandler {}
    }
}
