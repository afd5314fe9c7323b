package hr.privenix.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric, the host, and talks to its bridge the way the web layer
 * does: a message posted to the WebView's "androidBridge" interface, the answer read from what the
 * bridge sends back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebLayer web;

    @Before
    public void startApp() {
        // Capacitor checks the system WebView's version at start; the host names one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = new WebLayer(activity.getBridge());
    }

    protected WebView webView() {
        return activity.getBridge().getWebView();
    }

    /**
     * Makes the host start only activities it has, and gives it a settings app that takes the
     * action (with the data scheme, when one is given).
     */
    protected void settingsAppHandles(String action, String scheme) {
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings." + action);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(settings, filter);
    }

    /** Calls a plugin method as the web layer does and waits for its answer. */
    protected JSObject call(String plugin, String method, String options) {
        return web.answer(web.post(plugin, method, options));
    }

    /**
     * The page's side of the bridge. It stands where Capacitor's MessageHandler stands on the
     * WebView and keeps a copy of every answer before the bridge hands it to the page.
     */
    protected class WebLayer extends MessageHandler {
        private final List<JSObject> answers = new ArrayList<>();
        private int nextId;

        WebLayer(Bridge bridge) {
            super(bridge, bridge.getWebView(), null);
        }

        /** Posts a call to the WebView's bridge interface; returns its callback id. */
        public String post(String plugin, String method, String options) {
            String id = String.valueOf(++nextId);
            MessageHandler bridgeInterface =
                (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
            bridgeInterface.postMessage("{type:'message',callbackId:'" + id + "',pluginId:'" + plugin
                + "',methodName:'" + method + "',options:" + options + "}");
            return id;
        }

        /** Waits for the next answer to the given callback id, idling the main looper meanwhile. */
        public JSObject answer(String callbackId) {
            long deadline = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                synchronized (answers) {
                    for (JSObject a : answers) {
                        if (callbackId.equals(a.getString("callbackId"))) {
                            answers.remove(a);
                            return a;
                        }
                    }
                }
                try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
            fail("no answer to call " + callbackId);
            return null;
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
            try {
                JSObject a = new JSObject();
                a.put("callbackId", call.getCallbackId());
                a.put("success", error == null);
                a.put("data", new JSObject(ok == null ? "{}" : ok.toString()));
                if (error != null) a.put("error", new JSObject(error.toString()));
                synchronized (answers) { answers.add(a); }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            super.sendResponseMessage(call, ok, error);
        }
    }
}
