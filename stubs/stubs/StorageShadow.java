/*
 * Stand-in for the device's storage service, which Robolectric lacks: every path lies on the
 * default volume, and the bytes that may be allocated there are the free space of the disk that
 * holds the path. robolectric.properties registers it for every run.
 */
package stubs;

import android.os.storage.StorageManager;

import java.io.File;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(StorageManager.class)
public class StorageShadow extends ShadowStorageManager {
    @Implementation
    protected UUID getUuidForPath(File path) {
        return StorageManager.UUID_DEFAULT;
    }

    @Implementation
    protected long getAllocatableBytes(UUID storageUuid) {
        return new File(System.getProperty("java.io.tmpdir")).getUsableSpace();
    }
}
