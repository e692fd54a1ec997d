/*
 * The start command: launches MainActivity under Robolectric, the app's host here, and prints what
 * the screen shows and the events the app logs. Run by name (see README); it is not a test.
 */
package me.briveno.corvise;

import android.content.pm.PackageInfo;
import android.widget.TextView;

import app.update.CoverView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubs.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws InterruptedException {
        AndroidKeyStore.install();
        // The device's WebView, as the stand-in glue in stubs/ answers for it.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The update check runs on its own thread and answers on the main looper.
        for (int i = 0; i < 50 && ShadowLog.getLogsForTag("corvise").isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        CoverView cover = activity.coverView;
        System.out.println("== screen ==");
        System.out.println("cover: " + (cover.isShown() ? "shown" : "hidden"));
        System.out.println("text: " + (cover.text.isShown() ? cover.text.getText() : "(hidden)"));
        for (TextView button : new TextView[]{cover.retry, cover.update}) {
            if (button.isShown()) {
                System.out.println("button: " + button.getText() + (button.isEnabled() ? "" : " (disabled)"));
            }
        }
        System.out.println("progress: " + (cover.progress.isShown() ? cover.progress.getProgress() + "%" : "(hidden)"));
        System.out.println("page: " + (activity.webView == null ? "(none)" : activity.webView.getUrl()));
        System.out.println("== events (tag corvise) ==");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("corvise")) {
            System.out.println(item.msg);
        }
    }
}
