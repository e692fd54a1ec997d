/*
 * State with no fields, shared through INSTANCE. Any two OffState objects are equal, hash to the
 * same constant and print as "Off". getRelease goes through UpdateHelper.releaseOf.
 */
package app.update;

import app.update2.UpdateHelper;

public final class OffState implements UpdateState {
    public static final OffState INSTANCE = new OffState();

    @Override
    public final UpdateInfo getRelease() {
        return UpdateHelper.releaseOf(this);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OffState)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return -1434758247;
    }

    @Override
    public final String toString() {
        return "Off";
    }
}
