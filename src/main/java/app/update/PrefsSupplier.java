/*
 * Supplies one of two values on demand. Kind 0 persists an installing flag and returns Unit,
 * and any other kind opens the private "update" SharedPreferences from UpdateManager.appContext.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class PrefsSupplier implements Function0 {
    public final int kind;

    public PrefsSupplier(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                {
                    SharedPreferences.Editor edit = UpdateManager.getPrefs().edit();
                    edit.putBoolean("installing", true);
                    // commit() writes synchronously, so the flag is on disk before the supplier
                    // returns.
                    edit.commit();
                    return Unit.INSTANCE;
                }
            default:
                {
                    Context context = UpdateManager.appContext;
                    if (context == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("app");
                        throw null;
                    }
                    return context.getSharedPreferences("update", Context.MODE_PRIVATE);
                }
        }
    }
}
