/*
 * Refreshes StateHub whenever a result arrives, whatever its value.
 */
package app.update;

import results.ResultListener;

public final class BooleanCallback implements ResultListener {

    @Override
    public final void onResult(Object t) {
        // The granted flag itself is not used; the shared state is refreshed either way.
        StateHub.refresh();
    }

}
