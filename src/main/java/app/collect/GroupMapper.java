/*
 * Checks its argument, then ignores it and returns SequenceSource.INSTANCE.value() for every call.
 */
package app.collect;

import app.sequence.SequenceSource;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class GroupMapper implements Function1 {
    @Override
    public final Object invoke(Object obj) {
        Intrinsics.checkNotNullParameter(obj, "it");
        return SequenceSource.INSTANCE.value();
    }
}
