/*
 * State after a check found no release newer than the installed one. Shared through INSTANCE; any
 * two are equal and print as "Current".
 */
package app.update;

import app.update2.UpdateHelper;

public final class CurrentState implements UpdateState {
    public static final CurrentState INSTANCE = new CurrentState();

    @Override
    public final UpdateInfo getRelease() {
        return UpdateHelper.releaseOf(this);
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj || obj instanceof CurrentState;
    }

    @Override
    public final int hashCode() {
        return -1760216112;
    }

    @Override
    public final String toString() {
        return "Current";
    }
}
