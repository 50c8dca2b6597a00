/*
 * Hosts the web app in a bridge activity: it registers the AppBars plugin before the bridge
 * starts, paints the system bars dark at startup, suppresses the WebView long-press menu and
 * passes web downloads to the system DownloadManager. applyBars is static so the plugin can
 * repaint the same window later.
 */
package ru.daldelia.blade;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // Цвета системных полос под тему.
    private static final int DARK = 0xFF131110;
    /**
     * Both colors are opaque ARGB; the leading FF byte sets full alpha.
     */
    private static final int LIGHT = 0xFFF6F2EA;

    // Подгоняет окно под выбранную тему:
    // - закрашивает status- и navigation-bar и фон декора
    // - подбирает контраст иконок/кнопок
    static void applyBars(Activity activity, boolean dark) {
        int bar = dark ? DARK : LIGHT;
        Window window = activity.getWindow();
        window.setStatusBarColor(bar);
        window.setNavigationBarColor(bar);
        window.getDecorView().setBackgroundColor(bar);
        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(window, window.getDecorView());
        // Light appearance means dark icons, so a light theme (dark=false) sets these true and
        // gets dark icons on the pale bar.
        ic.setAppearanceLightStatusBars(!dark);
        ic.setAppearanceLightNavigationBars(!dark);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Регистрируем свой плагин до super.onCreate.
        registerPlugin(AppBarsPlugin.class);
        super.onCreate(savedInstanceState);

        // Стартовая окраска до первого вызова из JS (тема по умолчанию — тёмная).
        applyBars(this, true);

        // Отключаем стандартное контекстное меню WebView (копировать/вырезать/поделиться/поиск).
        bridge.getWebView().setOnLongClickListener(v -> true);
        // Together with the consuming listener above, this keeps a long press from opening the
        // menu or vibrating.
        bridge.getWebView().setLongClickable(false);
        bridge.getWebView().setHapticFeedbackEnabled(false);

        // «Скачать файл» из веб-части — системный DownloadManager.
        bridge.getWebView().setDownloadListener((url, ua, cd, mime, len) -> {
            // Non-http schemes such as blob: or data: are dropped silently.
            if (!url.startsWith("http")) return; // только http(s)-ссылки
            String filename = URLUtil.guessFileName(url, cd, mime);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setMimeType(mime);
            // Forwarding the WebView's cookies and user agent lets the download run in the same
            // session as the page.
            req.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
            req.addRequestHeader("User-Agent", ua);
            req.setTitle(filename);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // With no service available, nothing is queued and no toast appears.
            if (dm != null) {
                dm.enqueue(req);
                Toast.makeText(this, "Файл сохраняется в «Загрузки»", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
