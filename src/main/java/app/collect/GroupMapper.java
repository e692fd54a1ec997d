/*
 * Checks its argument, then ignores it and returns SequenceSource.INSTANCE.value() for every call.
 */
package app.collect;

import c.SequenceSource;

public final class GroupMapper implements E.l_2 {
    @Override
    public final Object b(Object obj) {
        F.Intrinsics.e(obj, "it");
        return SequenceSource.INSTANCE.value();
    }
}
