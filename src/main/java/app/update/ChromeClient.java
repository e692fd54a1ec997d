/*
 * Links the page's microphone requests, load progress and file chooser to the activity. A pending
 * permission request or file callback is parked in an activity field that ResultCallback later
 * answers and clears. Any older entry in that field is answered first, so only one is pending at a
 * time. Progress always goes into pendingProgress, but it is drawn only after progressShown is set.
 */
package app.update;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import app.update2.UpdateHelper;
import me.briveno.corvise.MainActivity;
import text.StringOps;

public final class ChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public ChromeClient(MainActivity activity){
        super();
        this.activity = activity;
    }

    // Only the app's own origin may use the microphone.
    @Override public void onPermissionRequest(PermissionRequest request){
        String[] resources = request.getResources();
        boolean wantsAudio = false;
        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                wantsAudio = true;
                break;
            }
        }
        // The origin is read only when audio is asked for. Otherwise asked stays empty and the
        // request is denied below.
        String asked = wantsAudio ? request.getOrigin().toString() : "";
        // Strips one trailing slash, so the origin matches the fixed origin with or without it.
        if (asked.endsWith("/")) {
            asked = asked.substring(0, asked.length() - 1);
        }
        // A request from this origin that asks for audio plus other resources also lands here, but
        // only audio is ever granted.
        if (wantsAudio && asked.equals("https://app.example")){
            MainActivity act = activity;

            // If the app already holds RECORD_AUDIO, the page gets audio at once with no prompt.
            if (act.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            } else {
                // Ask the user first; an older pending request is dropped.
                PermissionRequest req = act.permissionRequest;
                if (req != null) req.deny();
                // Kept so ResultCallback can grant or deny it once the user answers.
                act.permissionRequest = request;
                act.permissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
            }
        } else {
            request.deny();
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress){
        MainActivity act = activity;

        // Stored even while the bar is hidden, so PageTimerTask kind 0 can show the latest value.
        act.pendingProgress = newProgress;

        // Until progressShown is set, progress is only recorded, not drawn.
        if (act.progressShown && act.coverView.isShown() && !act.notOpened) {
            ProgressBar bar = act.coverView.progress;
            bar.setVisibility(View.VISIBLE);
            bar.setProgress(newProgress, true);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        MainActivity act = activity;
        ValueCallback<Uri[]> prev = act.fileCallback;
        if (prev != null) prev.onReceiveValue(null); // a chooser that is still open gets an empty answer

        act.fileCallback = filePathCallback;
        // Only MIME types are kept; without any, every type is accepted.
        String[] types = fileChooserParams.getAcceptTypes();

        ArrayList<String> copy = new ArrayList<>();

        for (String el : types) {
            if (StringOps.indexOfChar(el, '/', false, 2) >= 0) {
                copy.add(el);
            }
        }
        List<String> chosen = copy;
        // An empty list, including one with no accept types at all, becomes a single wildcard
        // type.
        if (chosen.isEmpty()) chosen = UpdateHelper.singletonList("*/*");

        act.fileChooserLauncher.launch(chosen.toArray(new String[0]));
        // Returning true tells the WebView that filePathCallback will be answered later.
        return true;
    }

}
