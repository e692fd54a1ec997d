/*
 * Holds the per-activity services that the page's questions use: keys, a file store,
 * report files, a main-thread handler and one background executor. Because the executor has a
 * single thread, queued questions run one at a time in submission order, and their results come
 * back through the handler. logEvent sends events as JSON to the page channel whenever one is
 * attached.
 */
package app.update;

import kotlin.text.Regex;

import kotlin.Pair;

import android.os.Handler;
import android.os.Looper;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.internal.WebViewFeatureInternal;

import app.support.KeyStoreManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.briveno.corvise.MainActivity;

import org.json.JSONObject;

public final class PageHost {
    /**
     * Accepts 3 to 24 characters made only of lowercase letters and underscores; QuestionReply
     * uses it to choose which exception messages reach the page.
     */
    public static final Regex NAME_PATTERN = new Regex("[a-z_]{3,24}");
    public JavaScriptReplyProxy port;
    public final MainActivity activity;
    public final KeyStoreManager keys;
    public final DeviceSigner signer;
    public final KeyedFileStore store;
    public final ReportStore reports;
    public final Handler handler;
    public final ExecutorService executor;

    public PageHost(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.keys = new KeyStoreManager(mainActivity);
        // The DeviceSigner is built on the keys, so they have to be created first.
        this.signer = new DeviceSigner(this.keys);
        File filesDir = mainActivity.getFilesDir();
        File file = new File(filesDir, "store");
        this.store = new KeyedFileStore(file);
        this.reports = new ReportStore(mainActivity);
        Looper mainLooper = Looper.getMainLooper();
        this.handler = new Handler(mainLooper);
        this.executor = Executors.newSingleThreadExecutor();
    }

    public final void logEvent(String event, Pair... extras) {
        try {
            JSONObject json = new JSONObject().put("event", event);
            for (Pair extra : extras) {
                json.put((String) extra.getFirst(), extra.getSecond());
            }
            // While port is null, that is before a channel is attached, events are dropped
            // without error.
            JavaScriptReplyProxy port = this.port;
            if (port != null) {
                String message = json.toString();
                if (!WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                port.postMessage(message);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
