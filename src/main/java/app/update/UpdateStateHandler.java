/*
 * Handles each update state reported while UpdateService runs. A LoadingState refreshes
 * notification 1 with a progress notice, throttled by the shared LongRef. Any other state takes
 * the service out of the foreground and stops it.
 */
package app.update;

import kotlin.Pair;

import kotlin.jvm.internal.Intrinsics;

import android.os.SystemClock;
import android.app.Service;

import me.briveno.corvise.UpdateService;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref.LongRef;
import androidx.core.app.NotificationManagerCompat;
import kotlin.Unit;
import app.update2.UpdateHelper;

public final class UpdateStateHandler implements Function1 {
    public final UpdateService service;
    public final LongRef throttle;

    public UpdateStateHandler(LongRef longRef, UpdateService updateService) {
        this.throttle = longRef;
        this.service = updateService;
    }

    @Override
    public final Object invoke(Object obj) {
        UpdateState updateState = (UpdateState) obj;
        Intrinsics.checkNotNullParameter(updateState, "s");
        boolean isLoading = updateState instanceof LoadingState;
        UpdateService updateService = this.service;
        if (isLoading) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            LongRef longRef = this.throttle;
            // Progress notices are throttled to one per second, except for the final one.
            if (elapsedRealtime - longRef.element < 1000 && ((LoadingState) updateState).done != ((LoadingState) updateState).release.size) {
                return Unit.INSTANCE;
            }
            // The time is recorded before posting, so a notice that is refused still counts toward
            // the one-second window.
            longRef.element = elapsedRealtime;
            LoadingState loadingState = (LoadingState) updateState;
            Intrinsics.checkNotNullParameter(updateService, "context");
            if (UpdateHelper.areNotificationsAllowed(updateService)) {
                try {
                    NotificationManagerCompat.from(updateService).notify(1, UpdateHelper.buildNotification(updateService, loadingState));
                } catch (SecurityException e) {
                    UpdateHelper.logEvent("notice_refused", new Pair("error", e));
                }
            }
        } else {
            // The notification is removed along with the foreground state.
            updateService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            updateService.stopSelf();
        }
        return Unit.INSTANCE;
    }
}
