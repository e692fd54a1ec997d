/*
 * A Function0 whose kind picks what invoke does with target: build a new PageHost, open the
 * "look" preferences, or remove target from UpdateManager's listeners.
 */
package app.update;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import me.briveno.corvise.MainActivity;

public final class LazyProvider implements Function0 {

    public LazyProvider(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final int kind;

    public final Object target;

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0 -> {
                // Each invoke creates a fresh session.
                return new PageHost((MainActivity) target);
            }
            case 1 -> {
                // Only this app can read the file.
                return ((MainActivity) target).getSharedPreferences("look", Context.MODE_PRIVATE);
            }
            default -> {
                // Unsubscribes the listener.
                UpdateManager.listeners.remove((Function1) target);
                return Unit.INSTANCE;
            }
        }
    }

    /** Runs invoke; MainActivity and UpdateService call a stored provider by this name. */
    public final Object create() {
        return invoke();
    }
}
