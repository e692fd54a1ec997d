/*
 * Supplies one of two values on demand. Kind 0 persists an installing flag and returns x.c_2.c,
 * and any other kind opens the private "update" SharedPreferences from UpdateManager.appContext.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsSupplier implements E.a_2 {
    public final int kind;

    public PrefsSupplier(int i) {
        this.kind = i;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                {
                    SharedPreferences.Editor edit = UpdateManager.getPrefs().edit();
                    edit.putBoolean("installing", true);
                    // commit() writes synchronously, so the flag is on disk before the supplier
                    // returns.
                    edit.commit();
                    return x.c_2.c;
                }
            default:
                {
                    Context context = UpdateManager.appContext;
                    if (context == null) {
                        F.e_2.g("app");
                        throw null;
                    }
                    return context.getSharedPreferences("update", 0);
                }
        }
    }
}
