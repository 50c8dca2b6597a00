/*
 * Robolectric tests that start MainActivity on a fake WebView package and then inspect the
 * bridge's WebView through its shadow. They check that the AppBars plugin is registered, the start
 * URL loads, the system bars get the dark theme, a plugin set call repaints them, long presses are
 * swallowed, and a blob link is ignored while an https link becomes a DownloadManager request. The
 * start method gives every test a fresh activity, and the assertBars and callSet helpers are
 * shared between tests.
 */
package ru.daldelia.blade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import com.getcapacitor.MessageHandler;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView web;

    @Before
    public void start() {
        // The device's WebView package, which the bridge reads on start.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        // This must come before setupActivity, because the package is read while the activity is
        // being created.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.setupActivity(MainActivity.class);
        web = activity.getBridge().getWebView();
    }

    /**
     * Checks that the status bar, the navigation bar and the decor background share one color, and
     * that both bars' icon appearance matches lightIcons. The cast fails if the background is not
     * a ColorDrawable.
     */
    private void assertBars(int color, boolean lightIcons) {
        Window window = activity.getWindow();
        assertEquals(color, window.getStatusBarColor());
        assertEquals(color, window.getNavigationBarColor());
        assertEquals(color, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(window, window.getDecorView());
        assertEquals(lightIcons, ic.isAppearanceLightStatusBars());
        assertEquals(lightIcons, ic.isAppearanceLightNavigationBars());
    }

    @Test
    public void startsWithPluginAndDarkBars() {
        assertNotNull(activity.getBridge().getPlugin("AppBars"));
        assertEquals("https://localhost", shadowOf(web).getLastLoadedUrl());
        // The starting state is the dark theme with light-appearance icons turned off.
        assertBars(0xFF131110, false);
    }

    // Posts the message that Capacitor's JS sends and waits for the answer to reach the web view.
    private void callSet(String id, String options) throws InterruptedException {
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + id + "\",\"pluginId\":\"AppBars\",\"methodName\":\"set\",\"options\":" + options + "}");
        // The bridge answers asynchronously, so this polls up to 100 times at 20 ms (about 2
        // seconds). Each pass idles the main looper so that posted work runs, until the last
        // evaluated JavaScript contains the callback id. String.valueOf turns a null result into
        // "null", and the failure message shows that last answer.
        String answer = "";
        for (int i = 0; i < 100 && !answer.contains(id); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            answer = String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
        }
        assertTrue(answer, answer.contains(id) && answer.contains("\"success\":true"));
    }

    @Test
    public void appBarsSetPaintsTheTheme() throws InterruptedException {
        callSet("light1", "{\"dark\":false}");
        assertBars(0xFFF6F2EA, true);
        // Empty options return the bars to the dark look, so a missing dark flag counts as dark.
        callSet("bare2", "{}");
        assertBars(0xFF131110, false);
    }

    @Test
    public void longPressIsConsumedQuietly() {
        // Returning true marks the long press as consumed.
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
        assertFalse(web.isLongClickable());
        assertFalse(web.isHapticFeedbackEnabled());
    }

    @Test
    public void downloadsHttpLinksOnly() {
        ShadowDownloadManager dm = shadowOf(activity.getSystemService(DownloadManager.class));
        // A blob link must create no request and no toast.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:https://example.com/1", "UA/1", null, "text/plain", 3);
        assertEquals(0, dm.getRequestCount());
        assertNull(ShadowToast.getTextOfLatestToast());

        String url = "https://example.com/get?id=7";
        // The cookie is set for this exact URL, so the request should carry it.
        CookieManager.getInstance().setCookie(url, "sid=42");
        shadowOf(web).getDownloadListener().onDownloadStart(url, "UA/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest req = shadowOf(dm.getRequest(0));
        assertEquals("report.pdf", req.getTitle());
        assertEquals("application/pdf", req.getMimeType());
        // Comparing the string form makes the header order matter: Cookie first, then User-Agent.
        assertEquals("[Pair{Cookie sid=42}, Pair{User-Agent UA/1}]", req.getRequestHeaders().toString());
        assertEquals("Файл сохраняется в «Загрузки»", ShadowToast.getTextOfLatestToast());
    }
}
