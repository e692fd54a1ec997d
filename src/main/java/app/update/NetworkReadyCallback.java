/*
 * When a network becomes available, posts the activity's retryTask to the UI thread. Network
 * callbacks are not delivered on the UI thread by default.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

import android.net.ConnectivityManager;
import android.net.Network;

import me.briveno.corvise.MainActivity;

public final class NetworkReadyCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public NetworkReadyCallback(MainActivity mainActivity) {
        super();
        this.activity = mainActivity;
    }

    @Override
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        MainActivity mainActivity = this.activity;
        mainActivity.runOnUiThread(mainActivity.retryTask);
    }
}
