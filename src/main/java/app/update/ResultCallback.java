/*
 * Answers the WebView request parked on the activity by ChromeClient, using the result that
 * arrives. The stored file callback or permission request is then cleared, so it is answered at
 * most once.
 * The same class takes the page's questions (kind 2) and the window insets (kind 3).
 */
package app.update;

import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.Arrays;
import java.util.List;

import app.update2.UpdateHelper;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import me.briveno.corvise.MainActivity;
import org.json.JSONException;
import org.json.JSONObject;

// Kind 0 delivers a picked file to the page, any other kind answers a pending microphone request.
public final class ResultCallback implements ActivityResultCallback, WebViewCompat.WebMessageListener, OnApplyWindowInsetsListener {

    /**
     * The questions the page may ask, as {"id": n, "op": name, "args": {...}}; each name picks
     * the ActionRunner or BridgeTask kind at its index.
     */
    public static final List<String> RUNNER_OPS = Arrays.asList("ready", "notifications", "opened", "forget");
    public static final List<String> BRIDGE_OPS = Arrays.asList("read", "write", "haptic", "colour", "back", "copy", "open", "secure", "sheet", "device", "owner");
    // These touch views or the window (notifications through the update listeners), so they are
    // answered on the main thread.
    public static final List<String> MAIN_OPS = Arrays.asList("notifications", "opened", "haptic", "colour", "back", "secure");

    public final int kind;
    public final MainActivity activity;


    public ResultCallback(MainActivity activity, int kind){
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object source){ switch (kind) {
        case 0 -> {
            Uri uri = (Uri) source;

            ValueCallback cb = activity.fileCallback;
            // A null Uri becomes a null array, which the WebView reads as no file chosen.
            if (cb != null) cb.onReceiveValue(uri != null ? new Uri[]{uri} : null);

            // Cleared even when there was no callback, so the next chooser starts from empty.
            activity.fileCallback = null;
        }
        default -> {
            // The source must be a Boolean. Another type throws ClassCastException, and null fails
            // on unboxing.
            boolean granted = (boolean) source;

            PermissionRequest req = activity.permissionRequest;
            if (req != null) {
                if (granted) req.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                else req.deny();
            }
            activity.permissionRequest = null;
        }
    } }

    // Kind 2: a question from the page, answered through the reply proxy it came with.
    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        PageHost host = activity.bridge();
        host.port = replyProxy;
        try {
            JSONObject question = new JSONObject(message.getData());
            JSONObject args = question.optJSONObject("args");
            if (args == null) args = new JSONObject();
            QuestionReply reply = new QuestionReply(host, question.getInt("id"), question.getString("op"), replyProxy);
            Function0 supplier;
            if (RUNNER_OPS.contains(reply.method)) {
                supplier = new ActionRunner(host, RUNNER_OPS.indexOf(reply.method));
            } else if (BRIDGE_OPS.contains(reply.method)) {
                supplier = new BridgeTask(host, args, BRIDGE_OPS.indexOf(reply.method));
            } else if (reply.method.equals("keys")) {
                supplier = new ActivityTask(host, PageHost.class, "keys", "keys()Ljava/lang/Object;", 0);
            } else if (reply.method.equals("act")) {
                // A missing title is refused as a missing arg is for the other questions.
                if (!args.has("title")) {
                    reply.refuse("JSONException");
                    return;
                }
                // Replies itself once the person has answered the prompt.
                host.executor.execute(new SignTask(host, reply, args.getString("title"), 0));
                return;
            } else {
                reply.refuse("unknown_op");
                return;
            }
            if (MAIN_OPS.contains(reply.method)) {
                host.handler.post(new PostedTask(reply, 1, supplier));
            } else {
                reply.post(supplier);
            }
        } catch (JSONException | NullPointerException e) {
            UpdateHelper.logEvent("question_not_read", new Pair("error", e));
        }
    }

    // Kind 3: keeps the system bar insets for insetsJson.
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        activity.insets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        return insets;
    }

}
