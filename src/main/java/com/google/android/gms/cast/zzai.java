/*
 * Handles the result of a remote display stop task for a CastRemoteDisplayLocalService. Success or
 * failure is reported to zzg, a failure also goes to any callbacks as
 * ERROR_STOPPING_SERVICE_FAILED, and then zzn(null) is called.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Objects;

final class zzai implements OnCompleteListener {
    final CastRemoteDisplayLocalService zza;

    zzai(CastRemoteDisplayLocalService service) {
        Objects.requireNonNull(service);
        this.zza = service;
    }

    @Override
    public final void onComplete(Task task) {
        if (!task.isSuccessful()) {
            this.zza.zzg("Unable to stop the remote display, result unsuccessful");
            // The value from zzl().get() is checked for null; when it is null, the failure reaches
            // only zzg.
            CastRemoteDisplayLocalService.Callbacks callbacks = (CastRemoteDisplayLocalService.Callbacks) this.zza.zzl().get();
            if (callbacks != null) {
                callbacks.onRemoteDisplaySessionError(new Status(CastStatusCodes.ERROR_STOPPING_SERVICE_FAILED));
            }
        } else {
            this.zza.zzg("remote display stopped");
        }
        // Runs after both outcomes.
        this.zza.zzn(null);
    }
}
