/*
 * Answers the WebView request parked on the activity by ChromeClient, using the result that
 * arrives. The stored file callback or permission request is then cleared, so it is answered at
 * most once.
 */
package app.update;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;

import events.Callback;
import me.briveno.corvise.MainActivity;
import results.ResultListener;

// Kind 0 delivers a picked file to the page, any other kind answers a pending microphone request.
public final class ResultCallback implements ResultListener, Callback {

    public final int kind;
    public final MainActivity activity;


    public ResultCallback(MainActivity activity, int kind){
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onResult(Object source){ switch (kind) {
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

}
