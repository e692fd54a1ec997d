/*
 * Runs one scheduled update chore chosen by kind. Kinds 0 and 1 both delete the updates folder. Kind 2 checks for an update as ON_SCREEN and reposts foregroundRecheck after 300000. Any
 * other kind runs a PERIODIC check only while activityRef is null, and always reposts hourlyCheck
 * after 3600000.
 */
package app.update;

import kotlin.io.FilesKt;

public final class SchedulerTask implements Runnable {
    public final int kind;

    public SchedulerTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                FilesKt.deleteRecursively(UpdateManager.getUpdatesDir());
                break;
            case 1:
                FilesKt.deleteRecursively(UpdateManager.getUpdatesDir());
                break;
            case 2:
                UpdateManager.checkForUpdate(UpdateTrigger.ON_SCREEN);
                UpdateManager.mainHandler.postDelayed(UpdateManager.foregroundRecheck, 300000L);
                break;
            default:
                if (UpdateManager.activityRef == null) {
                    UpdateManager.checkForUpdate(UpdateTrigger.PERIODIC);
                }
                UpdateManager.mainHandler.postDelayed(UpdateManager.hourlyCheck, 3600000L);
                break;
        }
    }
}
