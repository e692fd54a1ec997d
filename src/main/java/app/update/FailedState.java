/*
 * Value type for a failed install. why holds the InstallFailure and release may be null. equals
 * compares why by reference and release by value. getRelease goes through UpdateHelper.releaseOf.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

import app.update2.UpdateHelper;

public final class FailedState implements UpdateState {
    public final UpdateInfo release;
    public final InstallFailure why;

    public FailedState(InstallFailure installFailure, UpdateInfo updateInfo) {
        this.why = installFailure;
        this.release = updateInfo;
    }

    @Override
    public final UpdateInfo getRelease() {
        return UpdateHelper.releaseOf(this);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FailedState)) {
            return false;
        }
        FailedState failedState = (FailedState) obj;
        // why is compared with != so only the same InstallFailure object counts as equal, not one
        // that merely has equal content.
        if (this.why != failedState.why) {
            return false;
        }
        if (!Intrinsics.areEqual(this.release, failedState.release)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int iHashCode = this.why.hashCode() * 31;
        UpdateInfo updateInfo = this.release;
        // A null release adds 0, so in that case the hash is why.hashCode() * 31 alone.
        return iHashCode + (updateInfo == null ? 0 : updateInfo.hashCode());
    }

    @Override
    public final String toString() {
        return "Failed(why=" + this.why + ", release=" + this.release + ")";
    }
}
