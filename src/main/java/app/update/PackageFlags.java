/*
 * Returns PackageInfoFlags with no flags set (value 0) for package info lookups.
 */
package app.update;

import android.content.pm.PackageManager;

public abstract class PackageFlags {

    public static PackageManager.PackageInfoFlags defaultInfoFlags() {
        return PackageManager.PackageInfoFlags.of(0L);
    }
}
