/*
 * Carries one InstallFailure value in a final field named source.
 */
package app.update;

public final class ReleaseHolder {
    public final InstallFailure source;

    public ReleaseHolder(InstallFailure installFailure) {
        this.source = installFailure;
    }
}
