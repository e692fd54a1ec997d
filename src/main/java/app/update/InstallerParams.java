/*
 * Sets a PackageInstaller session's user-action requirement so the install may go ahead without a
 * confirmation prompt.
 */
package app.update;

import android.content.pm.PackageInstaller;

public abstract class InstallerParams {
    public static void configure(PackageInstaller.SessionParams sessionParams) {
        sessionParams.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
