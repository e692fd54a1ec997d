/*
 * Keeps update work running as a foreground service while the shared UpdateManager state is a
 * LoadingState, and stops itself on a cancel action, a refused foreground start, a non-loading
 * state or a timeout. A start command either sets UpdateManager.cancelled or enters the foreground
 * with a notification built from the current state, then registers one UpdateStateHandler.
 * onDestroy calls create() on the stored provider and clears the field.
 */
package me.briveno.corvise;

import kotlin.Pair;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import app.update.LazyProvider;
import app.update.LoadingState;
import app.update.UpdateManager;
import app.update.UpdateState;
import app.update.UpdateStateHandler;

import app.update2.UpdateHelper;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.content.pm.ServiceInfo;


public final class UpdateService extends Service {
    public static final int serviceFlags = 0;
    public LazyProvider listenerRemover;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Returns without entering the foreground; the service is stopped here only while no
        // listener is registered, otherwise it keeps running.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "me.briveno.corvise.UPDATE_CANCEL")) {
            UpdateManager.cancelled = true;
            if (this.listenerRemover == null) {
                stopSelf();
            }
            // The system does not recreate the service after killing it.
            return START_NOT_STICKY;
        }
        UpdateState updateState = UpdateManager.state;
        LoadingState loadingState = updateState instanceof LoadingState ? (LoadingState) updateState : null;
        try {
            Notification notification = UpdateHelper.buildNotification(this, loadingState);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Notification id 1.
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }
        } catch (RuntimeException error) {
            UpdateHelper.logEvent("update_service_refused", new Pair("error", error));
            stopSelf();
            return START_NOT_STICKY;
        }
        if (loadingState == null) {
            // Foreground is entered before this check and then removed, which also clears the
            // notification.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // The guard keeps repeated start commands from adding more than one listener.
        if (this.listenerRemover == null) {
            Ref.LongRef holder = new Ref.LongRef();
            UpdateStateHandler listener = new UpdateStateHandler(holder, this);
            UpdateManager.listeners.add(listener);
            this.listenerRemover = new LazyProvider(2, listener);
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onTimeout(int startId, int fgsType) {
        UpdateHelper.logEvent("update_service_timeout");
        UpdateManager.cancelled = true;
        stopSelf();
    }

    @Override
    public final void onDestroy() {
        LazyProvider listener = this.listenerRemover;
        if (listener != null) {
            listener.create();
        }
        this.listenerRemover = null;
        super.onDestroy();
    }
}
