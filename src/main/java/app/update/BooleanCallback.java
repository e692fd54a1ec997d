/*
 * Continues the update whenever a result arrives, whatever its value.
 */
package app.update;

import androidx.activity.result.ActivityResultCallback;

public final class BooleanCallback implements ActivityResultCallback {

    @Override
    public final void onActivityResult(Object t) {
        // The granted flag itself is not used; the shared state is refreshed either way.
        UpdateManager.continueUpdate();
    }

}
