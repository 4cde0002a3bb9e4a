/*
 * Stateless remote call that runs zzr on the connected zzah service with the value zzff.zza
 * derives from the client context, then completes the task with true.
 */
package com.google.android.gms.cast;

import android.os.RemoteException;

import com.google.android.gms.cast.internal.zzah;
import com.google.android.gms.cast.internal.zzy;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.internal.cast.zzff;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzas implements RemoteCall {
    static final zzas zza = new zzas();

    private zzas() {
    }

    @Override
    public final void accept(Object obj, Object obj2) throws RemoteException {
        // If the service call throws RemoteException, setResult is skipped and the exception
        // propagates.
        zzy client = (zzy) obj;
        ((zzah) client.getService()).zzr(zzff.zza(client.getContext()));
        ((TaskCompletionSource) obj2).setResult(true);
    }
}
