/*
 * The start command: launches MainActivity under Robolectric, the app's host here, and prints what
 * the screen shows and the events the app logs. Run by name (see README); it is not a test.
 */
package me.briveno.corvise;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.update.CoverView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stubs.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws InterruptedException {
        AndroidKeyStore.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The update check runs on its own thread and answers on the main looper.
        for (int i = 0; i < 50 && ShadowLog.getLogsForTag("corvise").isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        CoverView cover = activity.coverView;
        System.out.println("== screen ==");
        System.out.println("cover: " + shown(cover));
        System.out.println("text: " + (cover.words.getVisibility() == View.VISIBLE ? cover.text.getText() : "(hidden)"));
        for (TextView button : new TextView[]{cover.retry, cover.update}) {
            if (button.getVisibility() == View.VISIBLE) {
                System.out.println("button: " + button.getText() + (button.isEnabled() ? "" : " (disabled)"));
            }
        }
        System.out.println("progress: " + (cover.progress.getVisibility() == View.VISIBLE ? cover.progress.getProgress() + "%" : "(hidden)"));
        System.out.println("page: " + (activity.webView == null ? "(none)" : activity.webView.getUrl()));
        System.out.println("== events (tag corvise) ==");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("corvise")) {
            System.out.println(item.msg);
        }
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
