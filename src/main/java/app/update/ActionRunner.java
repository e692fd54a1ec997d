/*
 * Runs one of four actions on the PageHost's activity, chosen by kind. Kind 0 marks the bridge
 * ready and returns a JSON object with version, theme, language, insets, pending link, status and
 * update data, and uses up the pending link and status. Kind 1 requests notification permission or
 * goes ahead. Kind 2 ends the opening wait and schedules the cover fade. Any other kind deletes
 * key material and the owner file. Checked exceptions leave unchecked through sneakyThrow.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.content.pm.PackageManager;

import me.briveno.corvise.MainActivity;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class ActionRunner implements Function0 {
    public final int kind;
    public final PageHost host;

    public ActionRunner(PageHost host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    PageHost host = this.host;
                    MainActivity activity = host.activity;
                    // bridgeReady is set before the payload is built, so it stays true even if
                    // building the JSON throws later.
                    activity.bridgeReady = true;
                    JSONObject json = new JSONObject().put("version", "1.3.1");
                    Configuration configuration = activity.getResources().getConfiguration();
                    Intrinsics.checkNotNullExpressionValue(configuration, "getConfiguration(...)");
                    String themeName = MainActivity.themeName(configuration);
                    // language is the first locale of the configuration as a BCP 47 tag, such as
                    // "en-US".
                    JSONObject withInsets = json.put("theme", themeName).put("language", activity.getResources().getConfiguration().getLocales().get(0).toLanguageTag()).put("insets", activity.insetsJson());
                    EnterLink enterLink = activity.pendingLink;
                    Object enter;
                    if (enterLink != null) {
                        // A pending link becomes an object with "ask" and "secret". Without one,
                        // "enter" holds JSONObject.NULL, so the key is always present.
                        enter = new JSONObject().put("ask", enterLink.ask).put("secret", enterLink.secret);
                    } else {
                        enter = JSONObject.NULL;
                    }
                    Object trouble = JSONObject.NULL;
                    JSONObject withEnter = withInsets.put("enter", enter);
                    String status = activity.status;
                    if (status != null) {
                        trouble = status;
                    }
                    JSONObject payload = withEnter.put("trouble", trouble).put("update", UpdateManager.getStateJson());
                    // pendingLink and status are cleared after they are copied, so each is sent in
                    // only one payload. A second call reports both as null.
                    activity.pendingLink = null;
                    activity.status = null;
                    Intrinsics.checkNotNull(payload);
                    return payload;
                case 1:
                    PageHost notifyHost = this.host;
                    int sdkInt = Build.VERSION.SDK_INT;
                    MainActivity notifyActivity = notifyHost.activity;
                    // From API 33, posting notifications needs the runtime POST_NOTIFICATIONS
                    // permission. A check result other than PERMISSION_GRANTED starts the request.
                    // Older versions go straight on.
                    if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                        if (notifyActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                            notifyActivity.notificationLauncher.launch("android.permission.POST_NOTIFICATIONS");
                        } else {
                            UpdateManager.continueUpdate();
                        }
                    } else {
                        UpdateManager.continueUpdate();
                    }
                    return Unit.INSTANCE;
                case 2:
                    MainActivity openedActivity = this.host.activity;
                    // Clearing notOpened lets CoverFadeCallback start the fade once the WebView
                    // reports its drawn state.
                    openedActivity.notOpened = false;
                    View view = openedActivity.rootLayout;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("room");
                        throw null;
                    }
                    // Both tasks are removed from rootLayout's queue, so neither runs after this
                    // action.
                    view.removeCallbacks(openedActivity.slowTask);
                    View view2 = openedActivity.rootLayout;
                    if (view2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("room");
                        throw null;
                    }
                    view2.removeCallbacks(openedActivity.progressTask);
                    WebView webView = openedActivity.webView;
                    if (webView != null) {
                        // With no WebView, no callback is posted and the cover is left as it is.
                        webView.postVisualStateCallback(0L, new CoverFadeCallback(openedActivity));
                    }
                    return Unit.INSTANCE;
                default:
                    PageHost forgetHost = this.host;
                    // Keystore aliases are deleted first, then the DeviceSigner's in-memory keys
                    // are cleared, then the owner file is removed. A KeyStoreException in the
                    // first step stops the later ones.
                    forgetHost.keys.clearKeys();
                    DeviceSigner deviceSigner = forgetHost.signer;
                    deviceSigner.primaryToken = null;
                    deviceSigner.secondaryToken = null;
                    // The result of delete is ignored, so a missing owner file does not cause an
                    // error.
                    forgetHost.store.ownerFile.delete();
                    return Unit.INSTANCE;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
