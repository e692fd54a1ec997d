/*
 * Supplies the current wall-clock time in milliseconds as a boxed Long; SignedReplyTask reads it
 * through the shared CURRENT_TIME instance.
 */
package app.update;

public final class TimeSupplier extends F.d_2 implements E.a_2 {
    public static final TimeSupplier CURRENT_TIME = new TimeSupplier(F.a_2.a, System.class, "currentTimeMillis", "currentTimeMillis()J");

    public TimeSupplier(Object obj, Class cls, String str, String str2) {
        super(obj, cls, str, str2);
    }

    @Override
    public final Object a() {
        return System.currentTimeMillis();
    }
}
