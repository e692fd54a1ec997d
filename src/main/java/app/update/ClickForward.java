/*
 * Forwards a button click to its CoverAction. CoverView uses kind 0 for retry and kind 1 for
 * update, and both cases call the same a() method on the action they hold.
 */
package app.update;

import android.view.View;

public final class ClickForward implements View.OnClickListener {
    public final int kind;
    public final F.d_2 action;

    public ClickForward(F.d_2 action, int i) {
        this.kind = i;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                {
                    ((CoverAction) this.action).a();
                    return;
                }
            default:
                {
                    ((CoverAction) this.action).a();
                    return;
                }
        }
    }
}
