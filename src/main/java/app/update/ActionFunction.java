/*
 * One Function1 stands in for three callbacks, chosen by kind. Each branch casts target to a
 * different type, so kind and target must match or invoke throws ClassCastException.
 */
package app.update;

import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import me.briveno.corvise.MainActivity;

public final class ActionFunction implements Function1 {

    public final int kind;

    public ActionFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final Object target;

    @Override
    public final Object invoke(Object data) {
        switch (kind) {
            case 0 -> {
                // State changed: push the update to the activity.
                ((MainActivity) target).sendUpdate();

                // The data argument is ignored, and Unit is returned as Kotlin callers expect.
                return Unit.INSTANCE;
            }
            case 1 -> {
                // Stores the received string in the captured holder.
                String it = (String) data;

                ((Ref.ObjectRef) target).element = it;
                // Passing something other than a String as data throws ClassCastException.
                return Unit.INSTANCE;
            }
            default -> {
                // Element formatter for a collection's string form.
                return (data == (AbstractCollection) target) ? "(this Collection)" : String.valueOf(data);
            }
        }
    }

}
