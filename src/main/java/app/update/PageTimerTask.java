/*
 * Runs one of three delayed jobs, picked by kind, against load state kept on the activity. The
 * jobs read and write pendingProgress, progressShown, notOpened and status, which ChromeClient and
 * PageClient also use, so they act only while the cover is shown or a failure is showing.
 */
package app.update;

import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import app.update2.UpdateHelper;
import kotlin.Pair;
import me.briveno.corvise.MainActivity;
import me.briveno.corvise.R;

// Tasks posted while a page loads: 0 shows the progress bar on the cover,
// 1 reloads the page after a failed load, any other kind reports a slow load.
public final class PageTimerTask implements Runnable {

    public final int kind;
    public final MainActivity activity;

    public PageTimerTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                MainActivity act = activity;
                // Acts only while the cover is up and no failure is shown.
                if (act.coverView.isShown() && !act.notOpened) {
                    // Once progressShown is set, ChromeClient.onProgressChanged draws later progress
                    // itself. pendingProgress holds the last value it recorded before this ran.
                    act.progressShown = true;
                    int progress = act.pendingProgress;
                    ProgressBar bar = act.coverView.progress;
                    bar.setVisibility(View.VISIBLE);
                    bar.setProgress(progress, true);
                }
            }
            case 1 -> {
                MainActivity act = activity;
                // Retries only while a failure is showing and the network monitor reports online.
                // A missing WebView is skipped.
                if (act.notOpened && act.getSystemService(ConnectivityManager.class).getActiveNetwork() != null) {
                    WebView web = act.webView;
                    if (web != null) {
                        web.loadUrl("https://app.example/android.html");
                    }
                }
            }
            default -> {
                MainActivity act = activity;
                if (act.coverView.isShown() && !act.notOpened) {
                    // A fixed value that is logged with the event, not a measured time.
                    Long waited = 15000L;
                    UpdateHelper.logEvent("page_slow", new Pair<>("ms", waited));
                    // Records the slow status, then swaps the loading view for the slow view and
                    // its message.
                    act.status = "slow";
                    CoverView cover = act.coverView;
                    cover.text.setText(R.string.slow);
                    cover.progress.setVisibility(View.GONE);
                    cover.words.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
