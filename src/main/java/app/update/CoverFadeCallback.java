/*
 * After the WebView has drawn the requested visual state, fades the activity's cover view to
 * transparent over 220 ms. When the fade ends it runs a DeferredAction of kind 0 on the cover.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

import android.webkit.WebView;
import android.view.View;

import me.briveno.corvise.MainActivity;

public final class CoverFadeCallback extends WebView.VisualStateCallback {
    public final MainActivity activity;

    public CoverFadeCallback(MainActivity mainActivity) {
        super();
        this.activity = mainActivity;
    }

    @Override
    public final void onComplete(long requestId) {
        MainActivity mainActivity = this.activity;
        // Nothing happens while notOpened is still true. ActionRunner kind 2 clears that flag
        // before it posts this callback.
        if (!mainActivity.notOpened) {
            CoverView view = mainActivity.coverView;
            if (view == null) {
                // The cover view must be set at this point. If it is null, this branch ends by
                // throwing.
                Intrinsics.throwUninitializedPropertyAccessException("cover");
                throw null;
            }
            // A cover that is already hidden or gone is left alone.
            if (view.getVisibility() == View.VISIBLE) {
                CoverView view2 = mainActivity.coverView;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("cover");
                    throw null;
                }
                // A stored animator means a fade has already started, so repeated callbacks do
                // not start it again.
                if (view2.animator == null) {
                    CoverView view3 = mainActivity.coverView;
                    if (view3 != null) {
                        view3.animator = view3.animate().alpha(0.0f).setDuration(220L).withEndAction(new DeferredAction(0, view3));
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("cover");
                        throw null;
                    }
                }
            }
        }
    }
}
