/*
 * State with no fields, shared through INSTANCE. Any two IdleState objects are equal, hash to the
 * same constant and print as "Idle". getRelease goes through UpdateHelper.releaseOf.
 */
package app.update;

import app.update2.UpdateHelper;

public final class IdleState implements UpdateState, CheckOutcome {
    public static final IdleState INSTANCE = new IdleState();

    @Override
    public final UpdateInfo getRelease() {
        return UpdateHelper.releaseOf(this);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IdleState)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return -1528013078;
    }

    @Override
    public final String toString() {
        return "Idle";
    }
}
