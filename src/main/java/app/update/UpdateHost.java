/*
 * Holds the per-activity services used by the update and question code: key storage, a file store,
 * report sessions, a main-thread handler and one background executor. Because the executor has a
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

public final class UpdateHost {
    /**
     * Accepts 3 to 24 characters made only of lowercase letters and underscores; QuestionReply
     * uses it to choose which exception messages reach the page.
     */
    public static final Regex NAME_PATTERN = new Regex("[a-z_]{3,24}");
    public JavaScriptReplyProxy bridge;
    public final MainActivity activity;
    public final KeyStoreManager storage;
    public final DeviceSigner clock;
    public final KeyedFileStore store;
    public final ReportStore sessions;
    public final Handler handler;
    public final ExecutorService executor;

    public UpdateHost(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.storage = new KeyStoreManager(mainActivity);
        TimeSupplier currentTimeMillis = TimeSupplier.CURRENT_TIME;
        // The DeviceSigner is built on storage, so storage has to be created first.
        this.clock = new DeviceSigner(this.storage);
        Object lock = KeyedFileStore.LOCK;
        File filesDir = mainActivity.getFilesDir();
        File file = new File(filesDir, "store");
        this.store = new KeyedFileStore(file);
        this.sessions = new ReportStore(mainActivity);
        Looper mainLooper = Looper.getMainLooper();
        this.handler = new Handler(mainLooper);
        this.executor = Executors.newSingleThreadExecutor();
    }

    public final void logEvent(String str, Pair... errorReportArr) {
        try {
            JSONObject put = new JSONObject().put("event", str);
            for (Pair errorReport : errorReportArr) {
                put.put((String) errorReport.getFirst(), errorReport.getSecond());
            }
            // While bridge is null, that is before a channel is attached, events are dropped
            // without error.
            JavaScriptReplyProxy port = this.bridge;
            if (port != null) {
                String jSONObject = put.toString();
                if (!WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                port.postMessage(jSONObject);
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
