/*
 * Supplies the current wall-clock time in milliseconds as a boxed Long; SignedReplyTask reads it
 * through the shared CURRENT_TIME instance.
 */
package app.update;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.CallableReference;
import kotlin.jvm.internal.FunctionReference;

public final class TimeSupplier extends FunctionReference implements Function0 {
    public static final TimeSupplier CURRENT_TIME = new TimeSupplier(CallableReference.NO_RECEIVER, System.class, "currentTimeMillis", "currentTimeMillis()J");

    public TimeSupplier(Object obj, Class cls, String str, String str2) {
        super(0, obj, cls, str, str2, 0);
    }

    @Override
    public final Object invoke() {
        return System.currentTimeMillis();
    }
}
