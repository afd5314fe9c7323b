package hr.privenix.driver;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    // Pin the font scale to 1.0 so the system text-size accessibility setting
    // doesn't inflate DP-based text and break the layout.
    @Override
    protected void attachBaseContext(Context base) {
        // Works on a copy, so the base context's own Configuration is left untouched. Only
        // fontScale differs.
        Configuration c = new Configuration(base.getResources().getConfiguration());
        c.fontScale = 1.0f;
        // All resources loaded through this activity see fontScale 1.0, so sp sizes render like dp
        // whatever the system text size is.
        super.attachBaseContext(base.createConfigurationContext(c));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // registerPlugin must run BEFORE super.onCreate, which builds the bridge.
        registerPlugin(BluetoothPrinterPlugin.class);
        registerPlugin(BatteryOptimizationPlugin.class);
        registerPlugin(ApkInstallerPlugin.class);
        registerPlugin(PipPlugin.class);
        registerPlugin(LocationUploadPlugin.class);
        // Alert for incoming ride offers.
        registerPlugin(RideOfferAlertPlugin.class);
        // 7Pay card terminal handoff.
        registerPlugin(SevenPayIntentPlugin.class);
        super.onCreate(savedInstanceState);

        // Pin the WebView text zoom to 100% alongside the font-scale pin in attachBaseContext.
        if (this.bridge != null && this.bridge.getWebView() != null) {
            // Together with the fontScale pin, system text-size changes never resize web text.
            this.bridge.getWebView().getSettings().setTextZoom(100);
        }

        // Self-heal when the WebView renderer process dies: drop the dead WebView and
        // recreate the activity in place instead of leaving a frozen view.
        if (this.bridge != null) {
            this.bridge.addWebViewListener(new WebViewListener() {
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    boolean crashed = false;
                    // didCrash and rendererPriorityAtExit exist only from API 26. Below that the
                    // log shows crashed=false and priority=-1.
                    if (Build.VERSION.SDK_INT >= 26) crashed = detail.didCrash();
                    Log.w("YTS", "WebView renderer gone (crashed=" + crashed
                        + ", priority=" + (Build.VERSION.SDK_INT >= 26 ? detail.rendererPriorityAtExit() : -1)
                        + ") — recreating WebView");
                    // Failures while detaching or destroying are swallowed so recreate() still
                    // runs.
                    try {
                        ViewGroup parent = (ViewGroup) view.getParent();
                        if (parent != null) parent.removeView(view);
                        view.destroy();
                    } catch (Exception ignored) {}
                    // Returning true tells the system we've handled it; recreate() reboots the
                    // activity so a fresh WebView takes its place.
                    MainActivity.this.recreate();
                    return true;
                }
            });
        }

        // --- Edge-to-edge setup ---
        // Content draws under the system bars.
        Window window = getWindow();
        // Content extends under the status and navigation bars. Nothing here adds padding for
        // them.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // Black status + nav bars.
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);

        // Light (white) system-bar icons on top of the black bars.
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(false);

        // Black backgrounds so no white flashes through gaps.
        window.getDecorView().setBackgroundColor(Color.BLACK);
        View contentRoot = findViewById(android.R.id.content);
        if (contentRoot != null) contentRoot.setBackgroundColor(Color.BLACK);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-apply the black backgrounds on every resume.
        Window window = getWindow();
        window.getDecorView().setBackgroundColor(Color.BLACK);
        View contentRoot = findViewById(android.R.id.content);
        if (contentRoot != null) contentRoot.setBackgroundColor(Color.BLACK);
        // From API 31, auto-enter params are set again on every resume while the toggle is on.
        if (Build.VERSION.SDK_INT >= 31 && PipPlugin.isAutoEnabled()) {
            try {
                // The 3:4 ratio matches onUserLeaveHint and PipPlugin.buildParams, so every entry
                // path uses the same portrait shape.
                PictureInPictureParams auto = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(3, 4))
                    .setAutoEnterEnabled(true)
                    .build();
                setPictureInPictureParams(auto);
            } catch (Exception ignored) {}
        }
        // If the page came back zoomed in, cycle the viewport meta so the page re-fits,
        // then walk the WebView zoom back down.
        if (bridge != null && bridge.getWebView() != null) {
            final WebView wv = bridge.getWebView();
            wv.post(() -> {
                // The 1.05 tolerance treats small scale drift as neutral, so ordinary resumes skip
                // the script.
                if (wv.getScale() <= 1.05f) return; // already at neutral
                String js = "(()=>{" +
                    "const m=document.querySelector('meta[name=viewport]');" +
                    "if(m){const c=m.content;m.content='';m.content=c;}" +
                    "window.dispatchEvent(new Event('resize'));" +
                    "})()";
                // Clearing and restoring the viewport content makes the page re-read it. The
                // resize event lets page code recompute its layout.
                wv.evaluateJavascript(js, null);
                wv.requestLayout();

                // Retry zoomOut up to 12× until scale drops to page level (≤1.05).
                wv.postDelayed(() -> {
                    // Runs 200 ms later so the viewport re-read applies first. At most 12 steps,
                    // and the loop stops early once zoomOut() reports it cannot zoom further.
                    for (int i = 0; i < 12; i++) {
                        if (wv.getScale() <= 1.05f) break;
                        if (!wv.zoomOut()) break;
                    }
                    wv.invalidate();
                }, 200);
            });
        }
    }

    @Override
    public void onUserLeaveHint() {
        // Enter PiP when the user leaves the app, if auto-PiP is on; API 31+ can also
        // auto-enter via setAutoEnterEnabled in the PictureInPictureParams.
        super.onUserLeaveHint();
        // This is the manual path and the only auto-entry below API 31. The mode check avoids
        // re-entering while already in PiP.
        if (Build.VERSION.SDK_INT >= 26 && PipPlugin.isAutoEnabled() && !isInPictureInPictureMode()) {
            try {
                PictureInPictureParams params = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(3, 4))
                    .build();
                enterPictureInPictureMode(params);
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        // Notify JS of the PiP change and switch the page's compact mode.
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // JS gets the event before the page's compact class changes.
        PipPlugin.notifyPipModeChanged(isInPictureInPictureMode);
        applyCompactMode(isInPictureInPictureMode, "pip");
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        // Mirror PiP-mode handling for split-screen / freeform windows.
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        applyCompactMode(isInMultiWindowMode, "multiwindow");
    }

    private void applyCompactMode(boolean active, String reason) {
        if (bridge == null || bridge.getWebView() == null) return;
        final WebView wv = bridge.getWebView();
        // Entering: add the yts-pip-mode body class.
        String enterJs = "document.body.classList.add('yts-pip-mode');";
        // Leaving: remove the class and cycle the viewport meta so the page re-fits.
        String restoreJs = "document.body.classList.remove('yts-pip-mode');" +
            "(()=>{const m=document.querySelector('meta[name=viewport]');if(m){const c=m.content;m.content='';m.content=c;}window.dispatchEvent(new Event('resize'));})();";
        String js = active ? enterJs : restoreJs;
        // Posted so the script runs on the WebView's thread after the mode change has been
        // handled.
        wv.post(() -> {
            wv.evaluateJavascript(js, null);
            // Entering only adds the class. The relayout and zoom reset run only when leaving.
            if (active) return;

            wv.requestLayout();
            ViewGroup parent = (ViewGroup) wv.getParent();
            // The parent is laid out too, because the window size changes on leaving PiP or split
            // screen.
            if (parent != null) parent.requestLayout();

            // After layout settles: force a reflow, dispatch resize and walk any
            // leftover zoom back to page level (≤1.05), up to 12 steps.
            wv.postDelayed(() -> {
                // Runs 400 ms after leaving. Setting min sizes, reading offsetHeight and clearing
                // them forces a reflow at full viewport size before resize is dispatched.
                wv.evaluateJavascript("(()=>{document.documentElement.style.minWidth='100vw';document.documentElement.style.minHeight='100vh';document.documentElement.offsetHeight;document.documentElement.style.minWidth='';document.documentElement.style.minHeight='';window.dispatchEvent(new Event('resize'));})()",
                    null);
                for (int i = 0; i < 12; i++) {
                    if (wv.getScale() <= 1.05f) break;
                    if (!wv.zoomOut()) break;
                }
                wv.invalidate();
            }, 400);
        });
    }
}
