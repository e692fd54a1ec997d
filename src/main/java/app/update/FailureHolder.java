/*
 * Carries the InstallFailure of an install that the installer refused.
 */
package app.update;

public final class FailureHolder {
    public final InstallFailure failure;

    public FailureHolder(InstallFailure installFailure) {
        this.failure = installFailure;
    }
}
