/*
 * Runs the page load cycle on the activity. Each page start clears bridge, tracker and cover state
 * and reschedules the slow and progress tasks. Main-frame network, HTTP and SSL errors are
 * turned into a short code and passed to MainActivity.showNotOpened. A dead renderer rebuilds the
 * WebView, and any navigation away from the app page is handed to openLink.
 */
package app.update;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.update2.UpdateHelper;
import kotlin.Pair;
import me.briveno.corvise.MainActivity;
import android.os.CancellationSignal;
import text.StringOps;

public final class PageClient extends WebViewClient {

    public final MainActivity activity;

    public PageClient(MainActivity activity){
        super();
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon){
        MainActivity act = activity;

        // A new page starts: reset the bridge, the load tracking and the cover.
        act.bridge().port = null;
        act.bridgeReady = false;
        LoadTracker tracker = act.loadTracker;
        tracker.finished = false;
        CancellationSignal check = tracker.pendingCheck;
        // Cancels a check left from the previous load so it cannot act on the new page.
        if (check != null) check.cancel();
        if (!act.notOpened) act.coverView.reset();
        act.pendingProgress = 0;
        act.progressShown = false;
        // Removing before posting keeps at most one pending copy of each task when page starts
        // follow each other quickly.
        act.rootLayout.removeCallbacks(act.slowTask);
        act.rootLayout.removeCallbacks(act.progressTask);
        // Both delays count from this page start: 15 s for slowTask and 1.5 s for progressTask.
        act.rootLayout.postDelayed(act.slowTask, 15000L);
        act.rootLayout.postDelayed(act.progressTask, 1500L);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // didCrash is false when the system killed the renderer, for example to reclaim memory,
        // rather than a crash.
        UpdateHelper.logEvent("page_died", new Pair<>("fell", Boolean.valueOf(detail.didCrash())));

        MainActivity act = activity;
        act.status = "died";

        // The renderer is gone, so the WebView is rebuilt.
        act.resetWebView();
        act.loadWebView();

        // Returning true tells the WebView the loss was handled, so the app process is not killed.
        return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failures of subresources such as images are ignored; only the main frame counts.
        if (request.isForMainFrame()) {
            // WebView error codes are negative, so negating them gives a positive number. For
            // example, ERROR_HOST_LOOKUP (-2) becomes net_2.
            String code = "net_" + (-error.getErrorCode());
            MainActivity.showNotOpened(activity, code);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse){
        if (request.isForMainFrame()){
            String code = "http_" + errorResponse.getStatusCode();
            MainActivity.showNotOpened(activity, code);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
        // Cancelling refuses the certificate and stops the load. The code carries the primary
        // error number; for example, 3 gives ssl_3.
        handler.cancel();
        String code = "ssl_" + error.getPrimaryError();
        MainActivity.showNotOpened(activity, code);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();

        // The app page itself stays in the WebView; every other link is opened outside.
        if (StringOps.substringBefore(StringOps.substringBefore(url, '#'), '?').equals("https://app.example/android.html")) return false;

        try {
            activity.openLink(url);
        } catch (IllegalStateException e) {
            UpdateHelper.logEvent("link_not_opened", new Pair<>("error", e));
        } catch (IllegalArgumentException e) {
            UpdateHelper.logEvent("link_not_opened", new Pair<>("error", e));
        }

        // Returning true stops the WebView from navigating to the outside link.
        return true;
    }

}
