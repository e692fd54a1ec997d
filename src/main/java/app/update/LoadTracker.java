/*
 * Load state of the current page: whether it finished, and the check left pending from the last
 * load, which PageClient cancels when a new page starts.
 */
package app.update;

import android.os.CancellationSignal;

public final class LoadTracker {
    public boolean finished;
    public CancellationSignal pendingCheck;
}
