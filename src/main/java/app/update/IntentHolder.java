/*
 * Wraps a single Intent in a final field so it can be passed along.
 */
package app.update;

import android.content.Intent;

public final class IntentHolder {
    public final Intent intent;

    public IntentHolder(Intent intent) {
        this.intent = intent;
    }
}
