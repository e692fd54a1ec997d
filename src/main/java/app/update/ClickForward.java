/*
 * Forwards a button click to its action. CoverView uses kind 0 for retry and kind 1 for
 * update, and both cases call the same invoke() method on the action they hold.
 */
package app.update;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ClickForward implements View.OnClickListener {
    public final int kind;
    public final Function0 action;

    public ClickForward(Function0 action, int i) {
        this.kind = i;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                {
                    this.action.invoke();
                    return;
                }
            default:
                {
                    this.action.invoke();
                    return;
                }
        }
    }
}
