/*
 * The activity's back callback. It starts off, and the page turns it on and off through BridgeTask
 * kind 4; while it is on, a back press goes to the page as a "back" event instead of closing the
 * activity.
 */
package app.update;

import androidx.activity.OnBackPressedCallback;

import me.briveno.corvise.MainActivity;

public final class BackCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackCallback(MainActivity mainActivity) {
        super(false);
        this.activity = mainActivity;
    }

    @Override
    public final void handleOnBackPressed() {
        this.activity.bridge().logEvent("back");
    }
}
